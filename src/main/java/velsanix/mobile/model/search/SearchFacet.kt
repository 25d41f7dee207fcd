package velsanix.mobile.model.search

/**
 * A facet of the search results, e.g. value FORMAT with label "Format", and its navigators.
 */
data class SearchFacet(val value: String, val label: String, val navigators: List<SearchFacetNavigator>)
