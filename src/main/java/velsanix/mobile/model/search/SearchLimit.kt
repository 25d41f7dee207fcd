package velsanix.mobile.model.search

/**
 * A search limit (e.g. books only): server key and display name.
 */
data class SearchLimit(val key: Int, val value: String)
