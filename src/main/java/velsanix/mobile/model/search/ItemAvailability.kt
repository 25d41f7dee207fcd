package velsanix.mobile.model.search

import kotlinx.serialization.Serializable

/**
 * Availability of a title: for a digital title its formats and parts, for a physical one its
 * copies by library and its volumes.
 */
@Serializable
data class ItemAvailability(
    val isHoldable: Boolean,
    val hasAvailableCopies: Boolean,
    val displayHoldsQueue: Boolean,
    val hasChildItems: Boolean = false,
    val autoCheckoutSupported: Boolean = false,
    val formats: List<DigitalFormat> = emptyList(),
    val formatsUnique: Boolean = false,
    val numberOfCopiesAvailable: Int = 0,
    val totalCopies: Int = 0,
    val numberOfPendingRequests: Int = 0,
    val physicalLibraries: List<ItemAvailabilityLibrary> = emptyList(),
    val volumes: List<String> = emptyList()
)
