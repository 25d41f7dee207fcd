package velsanix.mobile.utils.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * The device's last known location, the most accurate one the enabled providers hold, or null
 * when location permission is not granted or no provider knows a location.
 */
fun getUserLocation(context: Context): Location? {
    val granted = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.getProviders(true)
        .mapNotNull { locationManager.getLastKnownLocation(it) }
        .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
}
