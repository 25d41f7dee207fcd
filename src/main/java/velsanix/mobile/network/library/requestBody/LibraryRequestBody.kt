package velsanix.mobile.network.library.requestBody

import kotlinx.serialization.Serializable

/**
 * Asks for the libraries near a point, a page at a time, nearest first when [orderByDistance];
 * with [filterByValidLocation] libraries without valid coordinates are left out.
 */
@Serializable
data class LibraryRequestBody(
    val latitude: String?,
    val longitude: String?,
    val perPage: Int?,
    val page: Int?,
    val orderByDistance: Boolean,
    val filterByValidLocation: Boolean
)
