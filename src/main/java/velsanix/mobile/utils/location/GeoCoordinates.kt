package velsanix.mobile.utils.location

import com.mapbox.geojson.Point
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The geographic centre of the given points: each point is turned into a unit vector, the
 * vectors are averaged and the mean is turned back into longitude and latitude.
 */
fun getCentralGeoCoordinate(points: List<Point>): Point {
    var x = 0.0
    var y = 0.0
    var z = 0.0
    points.forEach { point ->
        val latitude = Math.toRadians(point.latitude())
        val longitude = Math.toRadians(point.longitude())
        x += cos(latitude) * cos(longitude)
        y += cos(latitude) * sin(longitude)
        z += sin(latitude)
    }
    x /= points.size
    y /= points.size
    z /= points.size

    val centralLongitude = atan2(y, x)
    val centralLatitude = atan2(z, sqrt(x * x + y * y))
    return Point.fromLngLat(Math.toDegrees(centralLongitude), Math.toDegrees(centralLatitude))
}
