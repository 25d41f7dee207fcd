package velsanix.mobile.network.library.repository

import velsanix.mobile.model.library.LibraryResult

/**
 * The libraries of the app's location policy.
 */
interface LibraryRepository {
    /**
     * Libraries nearest the given coordinates first; all of them when [perPage] is null.
     */
    suspend fun getLibrariesByProximity(
        latitude: String?, longitude: String?, perPage: Int? = null, page: Int? = null,
        filterByValidLocation: Boolean = false,
    ): Result<List<LibraryResult>>
}
