package velsanix.mobile.model.discover

import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.SearchResult

/**
 * A title together with its availability, handed to the availability, hold and checkout screens.
 */
data class SearchResultItemAvailability(val searchResult: SearchResult?, val itemAvailability: ItemAvailability?)
