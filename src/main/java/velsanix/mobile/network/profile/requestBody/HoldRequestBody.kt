package velsanix.mobile.network.profile.requestBody

import kotlinx.serialization.Serializable

/**
 * A new hold: a copy hold names the copy's [barcode]; a title hold names the [catalogingKey] and,
 * for a title in several volumes, the [volume].
 */
@Serializable
data class HoldRequestBody(
    val pickupInstitutionId: String,
    val catalogingKey: String? = null,
    val volume: String? = null,
    val barcode: String? = null
)
