package velsanix.mobile.model.account

import kotlinx.serialization.Serializable

/**
 * A library where the patron can collect a hold: its display name and the institution id a hold
 * request names it by.
 */
@Serializable
data class PickupLocation(
    val name: String,
    val ilsInstitutionId: String
)
