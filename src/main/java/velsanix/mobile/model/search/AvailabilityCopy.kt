package velsanix.mobile.model.search

import kotlinx.serialization.Serializable

/**
 * One copy of a title; [key] is its library's institution id.
 */
@Serializable
data class AvailabilityCopy(
    val barcode: String,
    val callNumber: String,
    val location: String,
    val key: String,
    val isAvailable: Boolean
)
