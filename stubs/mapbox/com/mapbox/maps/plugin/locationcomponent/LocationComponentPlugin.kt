// Stand-in for the Mapbox Maps SDK's location component (com.mapbox.maps.plugin.locationcomponent),
// which is not served here. It keeps its settings; it draws nothing.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D

/**
 * Settings of the user's location marker on a [MapView].
 */
class LocationComponentPlugin {

    var locationPuck: LocationPuck2D? = null
        private set

    var enabled: Boolean = false

    var puckBearingEnabled: Boolean = false

    fun setLocationPuck(puck: LocationPuck2D) {
        locationPuck = puck
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin
