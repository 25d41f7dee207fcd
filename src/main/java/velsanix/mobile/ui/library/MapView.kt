/*
 * Shows library results as markers on a Mapbox map inside Compose. MapView watches the view
 * model's map results and gets a center and zoom for them from the view model. An effect keyed on
 * the map and the results sets the camera, installs a location puck drawn by userLocationBitmap,
 * and adds one circle marker per result through addLibraryMarker on a new annotation manager. That
 * manager is removed on dispose, and MapboxView hosts the same remembered MapView.
 */
package velsanix.mobile.ui.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.Gson
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createCircleAnnotationManager
import com.mapbox.maps.plugin.locationcomponent.location
import velsanix.mobile.R
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.viewmodel.library.LibraryViewModel

@Composable
fun MapView(libraryViewModel: LibraryViewModel) {
  val results = libraryViewModel.mapResults.observeAsState()

  // create dynamic values based on results
  val libColor = libraryViewModel.getLibMapIndicatorColor()
  // Before the LiveData emits, center and zoom are computed from an empty list.
  val centerPoint = libraryViewModel.getCenterPoint(results.value ?: listOf())
  val zoomLevel = libraryViewModel.getZoomLevel(centerPoint, results.value ?: listOf())

  val currentContext = LocalContext.current
  // Remembering keeps one native MapView across recompositions, so its camera and location state
  // persist.
  val mapView = remember { MapView(currentContext) }
  val mapboxMap = remember { mapView.mapboxMap }
  // Not remembered, so a new bitmap is drawn on every recomposition.
  val bitmap = userLocationBitmap()

  // Keyed on the remembered map and the results, so this runs again when the results arrive or
  // change; center and zoom follow the results.
  DisposableEffect(mapboxMap, results.value) {
    // set initial camera position
    val cameraOptions =
        CameraOptions.Builder().center(centerPoint).zoom(zoomLevel).build()

    // set bounds with max zoom
    val cameraBound = CameraBoundsOptions.Builder().maxZoom(15.5).build()
    // Bounds are set before the camera, so the 15.5 maximum zoom is already in place when the
    // computed zoom is applied.
    mapboxMap.setBounds(cameraBound)
    mapboxMap.setCamera(cameraOptions)

    // add location indicator
    mapView.location.setLocationPuck(
        LocationPuck2D(topImage = ImageHolder.from(bitmap)))
    mapView.location.enabled = true
    mapView.location.puckBearingEnabled = true

    // Set up annotations
    val annotationManager =
        mapView.annotations.createCircleAnnotationManager()

    // add annotations for all markers on the map
    results.value?.let {
      for (result in it) {
        addLibraryMarker(libColor, result, annotationManager)
      }

      // The listener is registered only once results exist; while results are null the manager
      // stays empty and has no listener.
      annotationManager.addClickListener(MapClickListener(libraryViewModel))
    }

    // Dropping the manager removes its markers, so the next run with new results does not stack a
    // second set on top.
    onDispose { mapView.annotations.removeAnnotationManager(annotationManager) }
  }

  MapboxView(mapView)
}

@Composable
private fun MapboxView(mapView: MapView) {
  // The factory returns the remembered view instead of building a new one.
  AndroidView(
      { mapView },
      modifier = Modifier.fillMaxSize().testTag("map container"),
  )
}

private fun addLibraryMarker(
    brandColor: Color,
    libraryResult: LibraryResult,
    circleAnnotationManager: CircleAnnotationManager
) {

  if (!libraryResult.longitude.isNullOrEmpty() && !libraryResult.latitude.isNullOrEmpty()) {
    // Point.fromLngLat takes longitude first.
    val point =
        Point.fromLngLat(libraryResult.longitude!!.toDouble(), libraryResult.latitude!!.toDouble())

    // The whole result is stored on the marker as a Gson JSON tree.
    val circleAnnotationOptions: CircleAnnotationOptions =
        CircleAnnotationOptions()
            .withPoint(point)
            .withCircleRadius(12.0)
            .withCircleColor(brandColor.toArgb())
            .withCircleStrokeWidth(2.0)
            .withCircleStrokeColor(Color.White.toArgb())
            .withData(Gson().toJsonTree(libraryResult))

    circleAnnotationManager.create(circleAnnotationOptions)
  }
}

@Composable
private fun userLocationBitmap(): Bitmap {
  val density = LocalDensity.current
  val diameters = listOf(26, 20)
  // At density 2.0, 26dp becomes 52px and 20dp becomes 40px, so r is 26 and the inner disc's
  // radius is 20, leaving a 6px white ring.
  val diametersPx = diameters.map { with(density) { it.dp.toPx().toInt() } }
  val bitmap = Bitmap.createBitmap(diametersPx[0], diametersPx[0], Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val r = diametersPx[0] / 2f

  // Draw a white ring
  canvas.drawCircle(
      r,
      r,
      r,
      Paint().apply {
        color = Color.White.toArgb()
        style = Paint.Style.FILL
      },
  )

  // Draw a solid circle in the middle, using theme color
  val fillColor = colorResource(id = R.color.textSecondary)
  canvas.drawCircle(
      r,
      r,
      diametersPx[1] / 2f,
      Paint().apply {
        color = fillColor.toArgb()
        style = Paint.Style.FILL
      },
  )

  return bitmap
}
