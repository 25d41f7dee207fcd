// Stand-in for the Mapbox Maps SDK's CameraBoundsOptions (com.mapbox.maps), which is not served
// here.
package com.mapbox.maps

/**
 * Limits of the camera: the largest zoom allowed.
 */
class CameraBoundsOptions(val maxZoom: Double?) {

    class Builder {
        private var maxZoom: Double? = null

        fun maxZoom(maxZoom: Double?) = apply { this.maxZoom = maxZoom }

        fun build() = CameraBoundsOptions(maxZoom)
    }
}
