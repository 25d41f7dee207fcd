// Stand-in for the Mapbox Maps SDK's MapView (com.mapbox.maps), which is not served here. It keeps
// the camera and the circle annotations and reports taps on annotations; it draws nothing.
package com.mapbox.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * A map view that holds a [MapboxMap] (the camera), the annotation and location plugins, and
 * hands a tap to the annotation under it.
 */
class MapView(context: Context) : View(context) {

    val mapboxMap = MapboxMap()

    internal val annotationPlugin = AnnotationPlugin(this)

    internal val locationPlugin = LocationComponentPlugin()

    /**
     * Where [point] lies on this view, in pixels, for the current camera: Web Mercator with
     * 512-pixel tiles, the camera centre in the middle of the view.
     */
    internal fun pixelForCoordinate(point: Point): PointF {
        val camera = mapboxMap.cameraState
        val center = camera.center ?: Point.fromLngLat(0.0, 0.0)
        val worldSize = 512.0 * 2.0.pow(camera.zoom ?: 0.0) * resources.displayMetrics.density
        val x = (mercatorX(point.longitude()) - mercatorX(center.longitude())) * worldSize
        val y = (mercatorY(point.latitude()) - mercatorY(center.latitude())) * worldSize
        return PointF((width / 2.0 + x).toFloat(), (height / 2.0 + y).toFloat())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            annotationPlugin.onTap(event.x, event.y, resources.displayMetrics.density)
        }
        return true
    }

    private fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

    private fun mercatorY(latitude: Double): Double {
        val radians = Math.toRadians(latitude)
        return (1.0 - ln(tan(radians) + 1.0 / kotlin.math.cos(radians)) / PI) / 2.0
    }
}
