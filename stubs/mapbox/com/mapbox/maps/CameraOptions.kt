// Stand-in for the Mapbox Maps SDK's CameraOptions (com.mapbox.maps), which is not served here.
package com.mapbox.maps

import com.mapbox.geojson.Point

/**
 * A camera position: centre and zoom, either left unset.
 */
class CameraOptions(val center: Point?, val zoom: Double?) {

    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null

        fun center(center: Point?) = apply { this.center = center }

        fun zoom(zoom: Double?) = apply { this.zoom = zoom }

        fun build() = CameraOptions(center, zoom)
    }
}
