package velsanix.mobile.network.profile.requestBody

import kotlinx.serialization.Serializable

/**
 * A hold's suspension as ISO-8601 dates (yyyy-MM-dd); no start date means from today.
 */
@Serializable
data class SuspendHoldRequestBody(
    val startDate: String?,
    val endDate: String
)
