/*
 * Turns ProfileApi calls into the app's account models, each wrapped in a Result. Every session
 * call runs inside patronCall, so an exception from the request, the mapping or
 * throwIfResponseFailed becomes a logged failure, and a 401 also marks the session stale in
 * patronState. Checkouts and holds carry their title data as named fields, which the private
 * mappers look up by name. Only the logo request skips patronCall.
 */
package velsanix.mobile.network.profile.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.time.Instant
import java.time.LocalDate
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.model.account.PickupLocation
import velsanix.mobile.network.profile.api.ProfileApi
import velsanix.mobile.network.profile.requestBody.HoldRequestBody
import velsanix.mobile.network.profile.requestBody.SuspendHoldRequestBody
import velsanix.mobile.network.profile.response.BlockListEntry
import velsanix.mobile.network.profile.response.CheckoutResponse
import velsanix.mobile.network.profile.response.CheckoutResponseField
import velsanix.mobile.network.profile.response.HoldResponse
import velsanix.mobile.network.throwIfResponseFailed
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.composables.BookStatus
import velsanix.mobile.utils.ExceptionLogger

/**
 * Path values that pick the kind of item for the checkouts and holds endpoints.
 */
private const val DIGITAL = "digital"
private const val PHYSICAL = "physical"

/**
 * Implementation of [ProfileRepository] over the [ProfileApi]. Calls that need the session go
 * through [patronCall], which marks the session in [patronState] stale when the server answers
 * 401.
 */
class ProfileRepositoryImpl(
    private val api: ProfileApi,
    private val patronState: PatronState
) : ProfileRepository {

    override suspend fun getSummary(): Result<AccountSummary> =
        patronCall(patronState) { api.summary() }

    /**
     * Mapping runs inside patronCall, so one due date that fails to parse fails the whole list.
     */
    override suspend fun getDigitalCheckouts(): Result<List<Checkout>> =
        patronCall(patronState) { api.checkouts(DIGITAL).map { it.toCheckout() } }

    override suspend fun getPhysicalCheckouts(): Result<List<Checkout>> =
        patronCall(patronState) { api.checkouts(PHYSICAL).map { it.toCheckout() } }

    /**
     * The new due date and renewals left come from the checkout the server sends back.
     */
    override suspend fun renewCheckout(checkoutKey: String): Result<Checkout> =
        patronCall(patronState) { api.renewCheckout(checkoutKey).toCheckout() }

    /**
     * The empty response carries no body to map; throwIfResponseFailed decides the outcome.
     */
    override suspend fun returnCheckout(checkoutKey: String): Result<Unit> =
        patronCall(patronState) { throwIfResponseFailed(api.returnCheckout(checkoutKey)) }

    override suspend fun getDigitalHolds(): Result<List<AccountHold>> =
        patronCall(patronState) { api.holds(DIGITAL).map { it.toAccountHold() } }

    override suspend fun getPhysicalHolds(): Result<List<AccountHold>> =
        patronCall(patronState) { api.holds(PHYSICAL).map { it.toAccountHold() } }

    override suspend fun placeTitleHold(
        catalogingKey: String,
        pickupInstitutionId: String,
        volume: String?
    ): Result<Unit> = patronCall(patronState) {
        // A title hold leaves barcode null; the copy hold below sends only the barcode.
        throwIfResponseFailed(
            api.placeHold(HoldRequestBody(pickupInstitutionId, catalogingKey = catalogingKey, volume = volume))
        )
    }

    override suspend fun placeCopyHold(pickupInstitutionId: String, barcode: String): Result<Unit> =
        patronCall(patronState) {
            throwIfResponseFailed(api.placeHold(HoldRequestBody(pickupInstitutionId, barcode = barcode)))
        }

    override suspend fun cancelHold(holdKey: String): Result<Unit> =
        patronCall(patronState) { throwIfResponseFailed(api.cancelHold(holdKey)) }

    override suspend fun suspendHold(
        holdKey: String,
        startDate: LocalDate?,
        endDate: LocalDate
    ): Result<Unit> = patronCall(patronState) {
        // LocalDate.toString writes yyyy-MM-dd, the form the request body expects; a null start
        // stays null.
        throwIfResponseFailed(
            api.suspendHold(holdKey, SuspendHoldRequestBody(startDate?.toString(), endDate.toString()))
        )
    }

    override suspend fun unsuspendHold(holdKey: String): Result<Unit> =
        patronCall(patronState) { throwIfResponseFailed(api.unsuspendHold(holdKey)) }

    override suspend fun getFines(): Result<List<BlockListEntry>> =
        patronCall(patronState) { api.fines() }

    override suspend fun getPickupLocations(): Result<List<PickupLocation>> =
        patronCall(patronState) { api.pickupLocations() }

    /**
     * Only the institution id is kept from the home profile.
     */
    override suspend fun getHomeProfileInstitutionId(): Result<String> =
        patronCall(patronState) { api.homeProfile().institutionId }

    /**
     * Runs without patronCall, so any failure, 401 included, is logged and returned without
     * marking the session stale.
     */
    override suspend fun requestApplicationLogo(appConfigKey: Int?): Result<Bitmap> = try {
        // bytes() reads the whole body into memory; decodeByteArray gives null for bytes that are
        // no image, which the throw turns into a failure.
        val bytes = api.applicationLogo(appConfigKey).bytes()
        val logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("The application logo is not an image")
        Result.success(logo)
    } catch (ex: Throwable) {
        ExceptionLogger.error(ex)
        Result.failure(ex)
    }

    /**
     * The first field with exactly that name wins and later duplicates are ignored; no match gives
     * null.
     */
    private fun List<CheckoutResponseField>.valueOf(name: String): String? =
        find { it.name == name }?.value

    /**
     * A missing TITLE becomes an empty title while the other identifiers stay null; Instant.parse
     * throws unless dueDate is a full instant, so a bare date fails the call.
     */
    private fun CheckoutResponse.toCheckout() = Checkout(
        key = key,
        title = fields.valueOf("TITLE") ?: "",
        author = fields.valueOf("AUTHOR"),
        isbn = fields.valueOf("ISBN"),
        upc = fields.valueOf("UPC"),
        oclc = fields.valueOf("OCLC"),
        coverImageUrl = coverImageUrl,
        dueDate = Instant.parse(dueDate),
        overdue = overdue,
        format = format,
        physical = physical,
        renewalsRemaining = renewalsRemaining,
        accessUrl = accessUrl
    )

    /**
     * A null hold date stays null, but a malformed one throws and fails the whole call; status
     * must match a BookStatus name exactly, case included.
     */
    private fun HoldResponse.toAccountHold() = AccountHold(
        key = key,
        title = fields.valueOf("TITLE") ?: "",
        author = fields.valueOf("AUTHOR"),
        isbn = fields.valueOf("ISBN"),
        upc = fields.valueOf("UPC"),
        oclc = fields.valueOf("OCLC"),
        coverImageUrl = coverImageUrl,
        available = available,
        // A status this app does not know is shown as UNKNOWN.
        status = BookStatus.entries.find { it.name == status } ?: BookStatus.UNKNOWN,
        statusLabel = statusLabel,
        physical = physical,
        format = format,
        pickupLocation = pickupLocation,
        placedDate = placedDate?.let(LocalDate::parse),
        expirationDate = expirationDate?.let(LocalDate::parse),
        pickupByDate = pickupByDate?.let(LocalDate::parse),
        queuePosition = queuePosition,
        suspendBeginDate = suspendBeginDate?.let(LocalDate::parse),
        suspendEndDate = suspendEndDate?.let(LocalDate::parse)
    )
}
