package velsanix.mobile.model.search

/**
 * One page of search results, the number of results in all, and the facets to filter by.
 */
data class SearchRepositoryResponse(
    val results: List<SearchResult>,
    val totalResults: Int,
    val facets: List<SearchFacet>?
)
