package velsanix.mobile.ui.library

import com.google.gson.Gson
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotation
import com.mapbox.maps.plugin.annotation.generated.OnCircleAnnotationClickListener
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.viewmodel.library.LibraryViewModel

/**
 * Opens the details of the library whose marker was tapped. Each marker carries its
 * [LibraryResult] as JSON (see addLibraryMarker in MapView.kt).
 */
class MapClickListener(private val libraryViewModel: LibraryViewModel) :
    OnCircleAnnotationClickListener {

    override fun onAnnotationClick(annotation: CircleAnnotation): Boolean {
        val libraryResult = annotation.getData()?.let { Gson().fromJson(it, LibraryResult::class.java) }
            ?: return false
        libraryViewModel.onLibraryRowClick(libraryResult)
        return true
    }
}
