/*
 * Exercises LoginRepository and ProfileRepository from the app's Koin against the in-process
 * server, signing in as patron 21000000001 through signIn before each account call. signIn blocks
 * on performLogin with a default PIN; statusOf casts the failure to Retrofit's HttpException and
 * reads its HTTP code, so a successful call or a failure of another kind makes the test error out
 * instead of comparing. The tests cover patron info, a refused PIN, summary counts against the
 * lists, placing and cancelling holds, suspension, renewal, returns, and how a rejected call after
 * logout marks the session stale.
 */
package velsanix.mobile.network

import android.os.Looper
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.composables.BookStatus

/**
 * Sign-in, session and the patron's account through the app's own Koin modules against the
 * in-process stand-in server. These tests change patron 21000000001's holds and checkouts.
 */
@RunWith(RobolectricTestRunner::class)
class PatronNetworkTest {

    @get:Rule
    val app = TestApp()

    private val login get() = app.get<LoginRepository>()
    private val profile get() = app.get<ProfileRepository>()

    private fun signIn(pin: String = "1234") =
        runBlocking { login.performLogin(LoginCredentials("21000000001", pin)) }

    private fun statusOf(result: Result<*>) = (result.exceptionOrNull() as HttpException).code()

    @Test
    fun loginWithTheRightPinGivesThePatronInfo() = runBlocking {
        assertTrue(signIn().isSuccess)
        val patron = login.getPatronInfo().getOrThrow()
        assertEquals("Alex Reader", patron.displayName)
        assertEquals("21000000001", patron.barcode)
        assertEquals("main", profile.getHomeProfileInstitutionId().getOrThrow())
    }

    @Test
    fun aWrongPinIsRefused() {
        val result = signIn(pin = "9999")
        assertEquals(401, statusOf(result))
        // A 401 at login itself leaves staleSession false; only a rejected call on an existing
        // session marks it stale, as the last test shows.
        assertFalse(app.get<PatronState>().staleSession.value!!)
    }

    @Test
    fun summaryCountsMatchTheLists() = runBlocking {
        signIn()
        val summary = profile.getSummary().getOrThrow()
        // Checkouts and holds each combine the digital and the physical lists, and the summary's
        // counts must match their sizes and their overdue or available entries.
        val checkouts = profile.getDigitalCheckouts().getOrThrow() + profile.getPhysicalCheckouts().getOrThrow()
        val holds = profile.getDigitalHolds().getOrThrow() + profile.getPhysicalHolds().getOrThrow()
        val fines = profile.getFines().getOrThrow()
        assertEquals(checkouts.size, summary.checkoutsCount)
        assertEquals(checkouts.count { it.overdue == true }, summary.overdueCount)
        assertEquals(holds.size, summary.holdsCount)
        assertEquals(holds.count { it.available == true }, summary.availableHoldsCount)
        assertEquals(fines.size, summary.fees!!.totalCount)
        // The fee total must equal the sum of the owed amounts to within 0.001, and the fine count
        // must equal the size of the fines list.
        assertEquals(fines.sumOf { it.owed.amount }, summary.fees!!.fees!!, 0.001)
        assertEquals("USD", summary.fees!!.currency)
        assertTrue(checkouts.any { it.title == "Pride and prejudice" && it.isPhysical() })
        assertTrue(holds.any { it.title == "Great expectations" && it.status == BookStatus.BEING_HELD })
        assertTrue(profile.getDigitalCheckouts().getOrThrow().all { !it.isPhysical() && it.accessUrl != null })
        val locations = profile.getPickupLocations().getOrThrow()
        assertTrue(locations.any { it.name == "Central Library" && it.ilsInstitutionId == "main" })
        assertNotNull(profile.requestApplicationLogo(1).getOrThrow())
        // A logo request with key 1 succeeds, while a null key gives a failure.
        assertTrue(profile.requestApplicationLogo(null).isFailure)
    }

    @Test
    fun placedHoldsShowWithTheirPickupLocationAndCancelRemovesThem() = runBlocking {
        signIn()
        // Three holds are placed: a title hold picked up at east, a copy hold, and a title hold
        // for volume v.1.
        assertTrue(profile.placeTitleHold("1003", "east", null).isSuccess)
        assertTrue(profile.placeCopyHold("main", "31001001003").isSuccess)
        assertTrue(profile.placeTitleHold("1010", "main", "v.1").isSuccess)
        // A title in volumes needs one; a pickup location must be one of the patron's.
        assertEquals(400, statusOf(profile.placeTitleHold("1010", "main", null)))
        assertEquals(400, statusOf(profile.placeTitleHold("1009", "nowhere", null)))

        val placed = profile.getPhysicalHolds().getOrThrow()
        val moby = placed.single { it.title.startsWith("Moby-Dick") }
        assertEquals("Eastside Branch", moby.pickupLocation)
        assertEquals(BookStatus.PLACED, moby.status)
        assertEquals(LocalDate.now(), moby.placedDate)
        val birds = placed.filter { it.title == "Birds of the northern woodlands" }
        // Two holds for this title, both for pickup at Central Library, the name that the pickup
        // locations list gives institution main.
        assertEquals(2, birds.size)
        assertTrue(birds.all { it.pickupLocation == "Central Library" })

        (birds + moby).forEach { assertTrue(profile.cancelHold(it.key).isSuccess) }
        val after = profile.getPhysicalHolds().getOrThrow()
        assertTrue(after.none { it.title.startsWith("Moby-Dick") || it.title.startsWith("Birds") })
    }

    @Test
    fun suspensionIsStoredAndRemoved() = runBlocking {
        signIn()
        val end = LocalDate.now().plusDays(10)
        // A null start date makes the suspension begin today, as the begin date checked below
        // shows.
        assertTrue(profile.suspendHold("H1", null, end).isSuccess)
        val suspended = profile.getPhysicalHolds().getOrThrow().single { it.key == "H1" }
        assertEquals(BookStatus.SUSPENDED, suspended.status)
        assertEquals(LocalDate.now(), suspended.suspendBeginDate)
        assertEquals(end, suspended.suspendEndDate)
        // An end before the start is refused.
        assertEquals(400, statusOf(profile.suspendHold("H1", end, end.minusDays(1))))

        assertTrue(profile.unsuspendHold("H1").isSuccess)
        val lifted = profile.getPhysicalHolds().getOrThrow().single { it.key == "H1" }
        // Lifting the suspension returns the hold to PLACED and clears its end date.
        assertEquals(BookStatus.PLACED, lifted.status)
        assertNull(lifted.suspendEndDate)
    }

    @Test
    fun renewalMovesTheDueDateAndIsRefusedWithNoneLeft() = runBlocking {
        signIn()
        val before = profile.getPhysicalCheckouts().getOrThrow().single { it.key == "C1" }
        // The renewed checkout comes back with one renewal fewer and a later due date; the list
        // read afterwards shows that same due date, so the change is kept on the server.
        val renewed = profile.renewCheckout("C1").getOrThrow()
        assertEquals(before.renewalsRemaining!! - 1, renewed.renewalsRemaining)
        assertTrue(renewed.dueDate.isAfter(before.dueDate))
        assertEquals(renewed.dueDate, profile.getPhysicalCheckouts().getOrThrow().single { it.key == "C1" }.dueDate)

        val refused = profile.renewCheckout("C2")
        // C2 has no renewals left, so the server answers 409 and its count stays at 0.
        assertEquals(409, statusOf(refused))
        assertEquals(0, profile.getPhysicalCheckouts().getOrThrow().single { it.key == "C2" }.renewalsRemaining)
    }

    @Test
    fun digitalCheckoutIsReturnedButPhysicalIsNot() = runBlocking {
        signIn()
        val digital = profile.getDigitalCheckouts().getOrThrow().first()
        assertTrue(profile.returnCheckout(digital.key).isSuccess)
        assertTrue(profile.getDigitalCheckouts().getOrThrow().none { it.key == digital.key })
        // The digital checkout is gone after its return, while returning physical checkout C2 is
        // refused with 400.
        assertEquals(400, statusOf(profile.returnCheckout("C2")))
    }

    @Test
    fun logoutEndsTheSessionAndTheNextCallMarksItStale() = runBlocking {
        signIn()
        val patronState = app.get<PatronState>()
        // Marked logged in by hand, so the later assertions can show that the stale-session
        // handling resets it.
        patronState.isLoggedIn().value = true
        assertTrue(login.logout().isSuccess)

        val next = profile.getSummary()
        // After logout the server rejects the next call with 401, and this rejection, unlike the
        // one at login, marks the session stale.
        assertEquals(401, statusOf(next))
        // Running the main looper's pending tasks lets the updates posted to PatronState finish
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(patronState.staleSession.value!!)
        assertFalse(patronState.isLoggedIn().value)
        assertNull(patronState.getPatronInfo().value)
    }
}
