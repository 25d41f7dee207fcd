// Stand-in for the Mapbox Maps SDK's MapboxMap (com.mapbox.maps), which is not served here. It
// keeps the camera within its bounds; it draws nothing.
package com.mapbox.maps

/**
 * The camera of a [MapView]: the last centre and zoom set, the zoom held within the bounds.
 */
class MapboxMap {

    private var bounds: CameraBoundsOptions? = null

    var cameraState: CameraOptions = CameraOptions(null, null)
        private set

    fun setBounds(options: CameraBoundsOptions) {
        bounds = options
        setCamera(cameraState)
    }

    fun setCamera(options: CameraOptions) {
        val zoom = (options.zoom ?: cameraState.zoom)?.let { zoom ->
            bounds?.maxZoom?.let { zoom.coerceAtMost(it) } ?: zoom
        }
        cameraState = CameraOptions(options.center ?: cameraState.center, zoom)
    }
}
