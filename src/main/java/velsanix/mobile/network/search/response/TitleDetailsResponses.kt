package velsanix.mobile.network.search.response

import kotlinx.serialization.Serializable

/**
 * Availability of a digital title.
 */
@Serializable
data class DigitalTitleResponse(val eResourceList: List<EResource>) {
    @Serializable
    data class EResource(
        val holdable: Boolean,
        val availability: Availability,
        val hasChildItems: Boolean = false,
        val autoCheckoutSupported: Boolean = false,
        val formats: List<Format> = emptyList(),
        val formatsUnique: Boolean = false
    )

    @Serializable
    data class Availability(val available: Boolean)

    /**
     * A format and the path (after pws/proxy) that checks it out.
     */
    @Serializable
    data class Format(val key: String, val name: String, val accessUrl: String)
}

/**
 * Availability of a physical title: counts, volumes, and copies by library.
 */
@Serializable
data class PhysicalTitleResponse(
    val holdable: Boolean,
    val displayHoldsQueue: Boolean,
    val availableCopies: Int,
    val totalCopies: Int,
    val totalHolds: Int,
    val libraries: List<Library>,
    val volumes: List<String>? = null
) {
    @Serializable
    data class Library(
        val displayName: String,
        val distanceInKm: Double? = null,
        val totalCopies: Int,
        val availableCopies: Int,
        val libraryKey: String,
        val copies: List<Copy>
    )

    @Serializable
    data class Copy(val barcode: String, val callNumber: String, val currentLocation: String, val isAvailable: Boolean)
}

/**
 * One page of the parts of a digital title.
 */
@Serializable
data class DigitalChildItemsResponse(val totalCount: Int, val childItems: List<ChildItem>) {
    @Serializable
    data class ChildItem(val id: String, val name: String, val coverImageUrl: String? = null, val formats: List<Format>)

    @Serializable
    data class Format(val accessUrl: String)
}

/**
 * The summary (HTML) of a title, if it has one.
 */
@Serializable
data class SummaryResponse(val summary: String? = null)
