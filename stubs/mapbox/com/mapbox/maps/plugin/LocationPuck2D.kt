// Stand-in for the Mapbox Maps SDK's LocationPuck2D (com.mapbox.maps.plugin), which is not served
// here.
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

/**
 * The user's location marker: an image drawn flat on the map.
 */
class LocationPuck2D(val topImage: ImageHolder? = null)
