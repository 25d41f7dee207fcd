package velsanix.mobile.viewmodel.discover.checkout

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await

/**
 * Digital checkout through the app's Koin and the stand-in server, signed in as a patron: a
 * format (and, for a title in parts, a volume) must be chosen; a refusal shows the server's
 * message; a checkout opens the title in the reader app.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutViewModelTest {

    @get:Rule
    val app = TestApp()

    @Before
    fun signIn() {
        app.get<AppPrefs>().loginCredentials = LoginCredentials("21000000001", "1234")
    }

    /** The sheet as item details opens it for the digital title [ercId]. */
    private fun sheetFor(ercId: String): CheckoutViewModel {
        val availability = runBlocking {
            app.get<SearchRepository>().getDigitalItemAvailability(ercId).getOrThrow()
        }
        return app.get<CheckoutViewModel>().apply {
            onStartup(SearchResultItemAvailability(SearchResult(ercId = ercId), availability))
        }
    }

    private fun CheckoutViewModel.submitAndWait(): LoadState {
        onSubmit()
        await { checkoutLoadingState.value !is LoadState.Loading }
        return checkoutLoadingState.value
    }

    @Test
    fun refusedCheckoutShowsTheServersMessage() {
        val sheet = sheetFor("erc-2002")
        // Its only format is chosen at once.
        assertTrue(sheet.submitEnabled)

        val state = sheet.submitAndWait()
        assertTrue(state is LoadState.Error)
        assertEquals("No copy of this title is free to check out. You can place a hold instead.", state.message)
    }

    @Test
    fun chosenFormatIsCheckedOutAndOpensInTheReaderApp() {
        val sheet = sheetFor("erc-2001")
        assertFalse(sheet.submitEnabled)
        sheet.onFormatSelected(sheet.formats.value.first { it.key == "PDF" })

        assertTrue(sheet.submitAndWait() is LoadState.Loaded)
        assertTrue(sheet.checkoutResponse!!.url!!.endsWith("/digital/read/erc-2001/PDF"))
        var intent: Intent? = null
        sheet.onUserIntent.observeForever { intent = it }
        sheet.onAccessClick()
        await { intent != null }
        assertEquals("https://reader.example.org/get/android", intent!!.dataString)
    }

    @Test
    fun titleInPartsNeedsAVolume() {
        val sheet = sheetFor("erc-2003")
        await { sheet.volumes.value.size == 4 }
        assertFalse(sheet.submitEnabled)
        sheet.onVolumeSelected(sheet.volumes.value[1])

        assertTrue(sheet.submitAndWait() is LoadState.Loaded)
        assertTrue(sheet.checkoutResponse!!.url!!.endsWith("?part=2"))
    }
}
