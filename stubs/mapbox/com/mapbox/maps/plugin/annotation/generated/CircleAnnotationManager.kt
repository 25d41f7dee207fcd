// Stand-in for the Mapbox Maps SDK's circle annotations
// (com.mapbox.maps.plugin.annotation.generated), which are not served here. It keeps the circles
// and reports taps on them; it draws nothing.
package com.mapbox.maps.plugin.annotation.generated

import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import kotlin.math.hypot

/**
 * A circle on the map with the data attached to it.
 */
class CircleAnnotation internal constructor(
    val id: Long,
    val point: Point,
    val circleRadius: Double,
    val circleColor: Int?,
    val circleStrokeWidth: Double,
    val circleStrokeColor: Int?,
    private val data: JsonElement?,
) {
    fun getData(): JsonElement? = data
}

/**
 * Builds a [CircleAnnotation].
 */
class CircleAnnotationOptions {
    private var point: Point? = null
    private var circleRadius = 5.0
    private var circleColor: Int? = null
    private var circleStrokeWidth = 0.0
    private var circleStrokeColor: Int? = null
    private var data: JsonElement? = null

    fun withPoint(point: Point) = apply { this.point = point }

    fun withCircleRadius(radius: Double) = apply { circleRadius = radius }

    fun withCircleColor(color: Int) = apply { circleColor = color }

    fun withCircleStrokeWidth(width: Double) = apply { circleStrokeWidth = width }

    fun withCircleStrokeColor(color: Int) = apply { circleStrokeColor = color }

    fun withData(data: JsonElement) = apply { this.data = data }

    internal fun build(id: Long) = CircleAnnotation(
        id,
        requireNotNull(point) { "a circle annotation needs a point" },
        circleRadius,
        circleColor,
        circleStrokeWidth,
        circleStrokeColor,
        data,
    )
}

/**
 * Called when a circle is tapped; returns true when it handled the tap.
 */
fun interface OnCircleAnnotationClickListener {
    fun onAnnotationClick(annotation: CircleAnnotation): Boolean
}

/**
 * Keeps the circles of one map and hands a tap on one of them to the click listeners.
 */
class CircleAnnotationManager internal constructor(private val plugin: AnnotationPlugin) {

    val annotations = mutableListOf<CircleAnnotation>()

    private val clickListeners = mutableListOf<OnCircleAnnotationClickListener>()

    fun create(options: CircleAnnotationOptions): CircleAnnotation =
        options.build(annotations.size.toLong()).also { annotations.add(it) }

    fun addClickListener(listener: OnCircleAnnotationClickListener): Boolean =
        clickListeners.add(listener)

    /**
     * The topmost (last created) circle whose disc, stroke included, holds the tap is reported.
     */
    internal fun onTap(x: Float, y: Float, density: Float): Boolean {
        val hit = annotations.lastOrNull { annotation ->
            val centre = plugin.mapView.pixelForCoordinate(annotation.point)
            val radius = (annotation.circleRadius + annotation.circleStrokeWidth) * density
            hypot((x - centre.x).toDouble(), (y - centre.y).toDouble()) <= radius
        } ?: return false
        return clickListeners.any { it.onAnnotationClick(hit) }
    }
}

fun AnnotationPlugin.createCircleAnnotationManager(): CircleAnnotationManager =
    CircleAnnotationManager(this).also { managers.add(it) }
