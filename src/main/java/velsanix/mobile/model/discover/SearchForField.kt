package velsanix.mobile.model.discover

import velsanix.mobile.model.search.SearchField

/**
 * A search to start on Discover: a value to look for in one field, e.g. an author's name.
 */
data class SearchForField(val searchField: SearchField, val value: String)
