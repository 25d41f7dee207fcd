/*
 * Groups a possibly absent search result and its availability with an optional copy into one
 * kotlinx-serializable value.
 */
package velsanix.mobile.model.account

import kotlinx.serialization.Serializable
import velsanix.mobile.model.search.AvailabilityCopy
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.SearchResult

/**
 * Because copy has a default, serialized input that omits it still decodes, with copy left null.
 */
@Serializable
data class PlacePhysicalHoldDetails(
    val item: SearchResult?,
    val availability: ItemAvailability?,
    val copy: AvailabilityCopy? = null
)
