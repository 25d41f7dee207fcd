/*
 * Holds the pickup locations list, empty until something assigns it.
 */
package velsanix.mobile.states

import velsanix.mobile.model.account.PickupLocation

data class InstitutionState(var pickupLocations: List<PickupLocation> = emptyList())
