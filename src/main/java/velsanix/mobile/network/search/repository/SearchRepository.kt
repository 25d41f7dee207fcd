package velsanix.mobile.network.search.repository

import velsanix.mobile.model.discover.DigitalCheckoutResponse
import velsanix.mobile.model.search.DigitalChildItemResult
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.SearchFacet
import velsanix.mobile.model.search.SearchField
import velsanix.mobile.model.search.SearchLimit
import velsanix.mobile.model.search.SearchRepositoryResponse

/**
 * The catalogue: search, search criteria, title details and availability, digital holds and
 * checkouts.
 */
interface SearchRepository {
    /**
     * Searches for [query] (in [selectedSearchBy] when one is chosen), filtered by facets and a
     * limit, a page of [displayCount] from [startingIndex]; or, with [documentId], fetches that
     * title with all its fields.
     */
    suspend fun search(
        query: String? = null, startingIndex: Int? = null, displayCount: Int? = null,
        selectedSearchFacets: List<SearchFacet>? = null, selectedSearchBy: SearchField? = null,
        selectedSearchLimit: SearchLimit? = null, documentId: String? = null
    ): Result<SearchRepositoryResponse>

    /**
     * The page after the last one of the last search (lookups by document id do not count).
     */
    suspend fun loadMoreResults(): Result<SearchRepositoryResponse>

    /**
     * A title's summary (HTML), null when it has none.
     */
    suspend fun getSummary(ercId: String?, catalogingKey: String?): Result<String?>

    suspend fun getSearchTargetIds(): Result<List<String>>

    suspend fun getSearchFields(targetId: String?, getAllTranslations: Boolean): Result<List<SearchField>>

    suspend fun getSearchLimits(): Result<List<SearchLimit>>

    suspend fun getDigitalItemAvailability(titleId: String?): Result<ItemAvailability>

    suspend fun getPhysicalItemAvailability(key: String?, latitude: Double?, longitude: Double?): Result<ItemAvailability>

    suspend fun getDigitalChildItems(titleId: String?, pageIndex: Int?, pageSize: Int?): Result<DigitalChildItemResult>

    suspend fun checkoutDigitalItem(accessPath: String?): Result<DigitalCheckoutResponse>

    suspend fun holdDigitalItem(titleId: String?, email: String?, autoCheckout: Boolean): Result<Unit>
}
