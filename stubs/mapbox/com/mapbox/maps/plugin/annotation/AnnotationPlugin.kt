// Stand-in for the Mapbox Maps SDK's annotation plugin (com.mapbox.maps.plugin.annotation), which
// is not served here. It keeps the annotation managers of a map; it draws nothing.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager

/**
 * The annotation managers of a [MapView]; a tap goes to each in turn until one handles it.
 */
class AnnotationPlugin(internal val mapView: MapView) {

    internal val managers = mutableListOf<CircleAnnotationManager>()

    fun removeAnnotationManager(manager: CircleAnnotationManager) {
        managers.remove(manager)
    }

    internal fun onTap(x: Float, y: Float, density: Float) {
        managers.firstOrNull { it.onTap(x, y, density) }
    }
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
