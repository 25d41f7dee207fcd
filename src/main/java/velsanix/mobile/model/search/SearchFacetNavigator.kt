package velsanix.mobile.model.search

/**
 * One value of a facet: its [name], how many results have it, and the code sent to filter by it.
 */
data class SearchFacetNavigator(val name: String, val hitCount: Int, val queryParam: String)
