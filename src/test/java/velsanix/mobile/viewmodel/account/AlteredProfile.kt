package velsanix.mobile.viewmodel.account

import java.io.IOException
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.network.profile.repository.ProfileRepository

/**
 * The app's ProfileRepository, its digital lists failing while [digitalDown], checkouts without
 * overdue flags while [dropOverdueFlags]. Not put in Koin: an override leaks the replaced single.
 */
class AlteredProfile(private val real: ProfileRepository) : ProfileRepository by real {
    var digitalDown = false
    var dropOverdueFlags = false

    private fun <T> digital(result: Result<T>): Result<T> =
        if (digitalDown) Result.failure(IOException("digital source down")) else result

    private fun Checkout.flagged() = if (!dropOverdueFlags) this else
        Checkout(key, title, author, isbn, upc, oclc, coverImageUrl, dueDate, null, format, isPhysical(), renewalsRemaining, accessUrl)

    override suspend fun getDigitalHolds(): Result<List<AccountHold>> = digital(real.getDigitalHolds())

    override suspend fun getDigitalCheckouts(): Result<List<Checkout>> =
        digital(real.getDigitalCheckouts()).map { list -> list.map { it.flagged() } }

    override suspend fun getPhysicalCheckouts(): Result<List<Checkout>> =
        real.getPhysicalCheckouts().map { list -> list.map { it.flagged() } }
}
