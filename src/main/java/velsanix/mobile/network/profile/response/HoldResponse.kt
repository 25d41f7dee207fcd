package velsanix.mobile.network.profile.response

import kotlinx.serialization.Serializable

/**
 * One hold as the server lists it. The title's own data comes as named [fields], as for
 * checkouts; dates are ISO-8601 dates (yyyy-MM-dd).
 */
@Serializable
data class HoldResponse(
    val key: String,
    val status: String,
    val statusLabel: String? = null,
    val available: Boolean? = null,
    val physical: Boolean,
    val format: String? = null,
    val pickupLocation: String? = null,
    val placedDate: String? = null,
    val expirationDate: String? = null,
    val pickupByDate: String? = null,
    val queuePosition: Int? = null,
    val suspendBeginDate: String? = null,
    val suspendEndDate: String? = null,
    val coverImageUrl: String? = null,
    val fields: List<CheckoutResponseField>
)
