package velsanix.mobile.network.search.response

import kotlinx.serialization.Serializable

/**
 * One page of catalogue search entries, the number of matches in all, and their facets.
 */
@Serializable
data class SearchResponse(
    val totalResults: Int,
    val entries: List<SearchEntry>,
    val facets: List<SearchFacetResponse>? = null
)

/**
 * A title found: document id, cataloging key, digital record id (for digital titles) and fields.
 */
@Serializable
data class SearchEntry(
    val id: String,
    val catalogingKey: String? = null,
    val ercId: String? = null,
    val fields: List<SearchEntryField>
)

/**
 * One field value of a title, e.g. name AUTHOR; [code] is the value's code when it has one.
 */
@Serializable
data class SearchEntryField(val name: String, val value: String, val code: String? = null)

/**
 * A facet (e.g. FORMAT, labelled "Format") with a navigator per value found among the matches.
 */
@Serializable
data class SearchFacetResponse(val name: FacetName, val navigators: List<FacetNavigator>) {
    @Serializable
    data class FacetName(val value: String, val label: String)

    /**
     * A facet value, how many matches have it, and the code to filter by.
     */
    @Serializable
    data class FacetNavigator(val value: String, val hits: Int, val code: String)
}
