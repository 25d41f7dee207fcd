package velsanix.mobile.network.profile.repository

import android.graphics.Bitmap
import java.time.LocalDate
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.model.account.PickupLocation
import velsanix.mobile.network.profile.response.BlockListEntry

/**
 * The signed-in patron's account: summary, checkouts, holds, fines, pickup locations and home
 * institution, and the changes a patron makes to them. Each call returns a failed [Result]
 * instead of throwing; a call the server refuses for want of a session also marks the session
 * stale. [requestApplicationLogo] needs no session.
 */
interface ProfileRepository {

    suspend fun getSummary(): Result<AccountSummary>

    suspend fun getDigitalCheckouts(): Result<List<Checkout>>

    suspend fun getPhysicalCheckouts(): Result<List<Checkout>>

    /**
     * Fails when the checkout has no renewals left; on success gives the checkout with its new due
     * date.
     */
    suspend fun renewCheckout(checkoutKey: String): Result<Checkout>

    /**
     * Ends a digital checkout before its due date.
     */
    suspend fun returnCheckout(checkoutKey: String): Result<Unit>

    suspend fun getDigitalHolds(): Result<List<AccountHold>>

    suspend fun getPhysicalHolds(): Result<List<AccountHold>>

    suspend fun placeTitleHold(
        catalogingKey: String,
        pickupInstitutionId: String,
        volume: String?
    ): Result<Unit>

    suspend fun placeCopyHold(pickupInstitutionId: String, barcode: String): Result<Unit>

    suspend fun cancelHold(holdKey: String): Result<Unit>

    /**
     * Suspends the hold from [startDate] (null: from today) to [endDate]; suspending a suspended
     * hold replaces its dates.
     */
    suspend fun suspendHold(holdKey: String, startDate: LocalDate?, endDate: LocalDate): Result<Unit>

    suspend fun unsuspendHold(holdKey: String): Result<Unit>

    suspend fun getFines(): Result<List<BlockListEntry>>

    suspend fun getPickupLocations(): Result<List<PickupLocation>>

    suspend fun getHomeProfileInstitutionId(): Result<String>

    suspend fun requestApplicationLogo(appConfigKey: Int?): Result<Bitmap>
}
