package velsanix.mobile.network.profile.response

import kotlinx.serialization.Serializable

/**
 * One checkout as the server lists it. The title's own data (TITLE, AUTHOR, ISBN, UPC, OCLC)
 * comes as named [fields]; dueDate is an ISO-8601 instant.
 */
@Serializable
data class CheckoutResponse(
    val key: String,
    val dueDate: String,
    val overdue: Boolean? = null,
    val physical: Boolean,
    val format: String? = null,
    val renewalsRemaining: Int? = null,
    val accessUrl: String? = null,
    val coverImageUrl: String? = null,
    val fields: List<CheckoutResponseField>
)
