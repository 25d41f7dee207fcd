package velsanix.mobile.viewmodel.library

import android.app.Application
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.shouldShowRationale
import com.hadilq.liveevent.LiveEvent
import com.mapbox.geojson.Point
import kotlinx.coroutines.launch
import velsanix.mobile.androidwrappers.toFormattedString
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.network.library.repository.LibraryRepository
import velsanix.mobile.utils.location.getCentralGeoCoordinate
import velsanix.mobile.utils.location.getUserLocation
import velsanix.mobile.viewmodel.BaseViewModel
import kotlin.math.cos
import kotlin.math.ln

/**
 * View model for the libraries.
 *
 * @property [libraryRepository] [LibraryRepository]
 * @property [appPrefs] [AppPrefs]
 */
open class LibraryViewModel(
    private val application: Application,
    private val libraryRepository: LibraryRepository,
    private val appPrefs: AppPrefs
) : BaseViewModel(application) {
    /**
     * Is the search box active by default?
     *
     * @return [Boolean]
     */
    val defaultSearchBoxActive = false

    /**
     * [Location] the user's last known location, null if unavailable.
     */
    private var userLastKnownLocation: Location? = null

    /**
     * The library list query results.
     */
    private val _libraryResults = LiveEvent<List<LibraryResult>>()
    val libraryResults: LiveData<List<LibraryResult>> = _libraryResults

    /**
     * The libraries for map query results.
     */
    private val _mapResults = LiveEvent<List<LibraryResult>>()
    val mapResults: LiveData<List<LibraryResult>> = _mapResults

    /**
     * The search box value.
     */
    private val _searchBoxValue = LiveEvent<String>()
    val searchBoxValue: LiveData<String> = _searchBoxValue

    /**
     * The default value for the search box.
     */
    val defaultSearchBoxValue = ""

    /**
     * The search box active state.
     */
    private val _searchBoxActive = LiveEvent<Boolean>()
    val searchBoxActive: LiveData<Boolean> = _searchBoxActive

    /**
     * The search results while the search box is active.
     */
    private val _activeSearchResults = LiveEvent<List<LibraryResult>?>()
    val activeSearchResults: LiveData<List<LibraryResult>?> = _activeSearchResults

    /**
     * Show/Hide the bottom bar.
     */
    private val _onShowBottomBar = LiveEvent<Boolean>()
    val onShowBottomBar: LiveData<Boolean> = _onShowBottomBar

    /**
     * Show the library details for a specific library.
     */
    private val _onShowLibraryDetails = LiveEvent<LibraryResult>()
    val onShowLibraryDetails: LiveData<LibraryResult> = _onShowLibraryDetails

    /**
     * Process the user's intent [Intent].
     */
    private val _onUserIntent = LiveEvent<Intent>()
    val onUserIntent: LiveData<Intent> = _onUserIntent

    /**
     * Whether loading the libraries failed.
     *
     * @return [Boolean]
     */
    private val _errorLoadingLibraries = LiveEvent<Boolean>()
    val errorLoadingLibraries: LiveData<Boolean> = _errorLoadingLibraries

    /**
     * Get the brand color from the app config via [AppPrefs].
     */
    fun getLibMapIndicatorColor() = appPrefs.appConfig.brandColor

    /**
     * Start the view model.
     */
    open fun onStartup() {
        // initial start
        if (!_libraryResults.isInitialized) {
            // Once any value, even null, has been posted to _libraryResults, later startups skip
            // the location lookup and the reload.
            userLastKnownLocation = getUserLocation(application.baseContext)
            getLocalLibraries()
        }
    }

    /**
     * Get the local libraries.
     */
    open fun getLocalLibraries() {
        _errorLoadingLibraries.postValue(false)
        // Posting null first lets observers see a cleared list while the request runs.
        _libraryResults.postValue(null)
        viewModelScope.launch(dispatchIO) {
            merge(
                { listOf(libraryRepository.getLibrariesByProximity(userLastKnownLocation?.latitude?.toString(), userLastKnownLocation?.longitude?.toString())) },
                { (result) ->
                    val libraries = result.transformData<List<LibraryResult>>()
                    _libraryResults.postValue(libraries)
                    _mapResults.postValue(libraries)
                    // A null list from the repository is treated as a load failure. Both result
                    // streams receive that null too.
                    _errorLoadingLibraries.postValue(libraries == null)
                }
            )
        }
    }

    /**
     * Check location permission.
     *
     * @param locationPermission [PermissionState]
     */
    open fun requestLocationPermission(locationPermission: PermissionState) {
        // Only request permission when there is no location, permission is not granted, and no
        // rationale is due. Otherwise nothing happens here.
        if (userLastKnownLocation == null
            && !locationPermission.status.isGranted
            && !locationPermission.status.shouldShowRationale
        ) {
            locationPermission.launchPermissionRequest()
        }
    }

    /**
     * User changed permission, Re-query and update the UI.
     *
     * @param permissionGiven [Boolean]
     */
    open fun onPermissionChange(permissionGiven: Boolean) {
        if (permissionGiven) {
            userLastKnownLocation = getUserLocation(application.baseContext)
            getLocalLibraries()
        }
    }

    /**
     * Update the search box value and filter the sorted libraries by display name
     * containing the new search value.
     *
     * @param value [String]
     */
    open fun onSearchBoxValueChange(value: String) {
        // Uses setValue, so this must run on the main thread.
        _searchBoxValue.value = value
        // The name filter ignores case; an empty query keeps every library.
        _activeSearchResults.value = libraryResults.value
            ?.sortedBy { it.name }
            ?.filter { it.name.contains(value, ignoreCase = true) }
    }

    /**
     * Update the search box active state, show the bottom bar only while the search box
     * is inactive and clear the search.
     *
     * @param active [Boolean]
     */
    open fun onSearchBoxActiveChange(active: Boolean) {
        _searchBoxActive.value = active
        // This is posted asynchronously, unlike the synchronous active-state update before it.
        _onShowBottomBar.postValue(!active)
        // Every change of active state also resets the query and the results.
        onSearchBoxClear()
    }

    /**
     * Clear the search box value and reset the results to all libraries, sorted.
     */
    open fun onSearchBoxClear() {
        _searchBoxValue.value = ""
        _activeSearchResults.value = libraryResults.value?.sortedBy { it.name }
    }

    /**
     * Show the library details for the selected [LibraryResult].
     *
     * @param libraryResult [LibraryResult]
     */
    open fun onLibraryRowClick(libraryResult: LibraryResult) {
        _onShowLibraryDetails.postValue(libraryResult)
    }

    /**
     * Emit a geo [Intent] for the location of the selected [LibraryResult].
     *
     * @param libraryResult [LibraryResult]
     */
    open fun onLibraryDirectionClick(libraryResult: LibraryResult) {
        val latitude = libraryResult.latitude
        val longitude = libraryResult.longitude
        val address = libraryResult.address
        // This builds a geo URI of the form geo:lat,lng?q=…. The query uses the formatted address,
        // or the same coordinates when there is no address.
        _onUserIntent.postValue(
            Intent(Intent.ACTION_VIEW).setData(
                Uri.Builder().scheme("geo").path("$latitude,$longitude")
                    .appendQueryParameter(
                        "q",
                        address?.toFormattedString(false) ?: "$latitude,$longitude"
                    ).build()
            )
        )
    }

    /**
     * Filter out results where [LibraryResult.latitude] or [LibraryResult.longitude] is null or
     * empty and then transform the list into [Point]s using [Point.longitude] and [Point.latitude].
     *
     * We filter out bad latitude & longitude values so that we can rely on the results being
     * perfect.
     *
     * @param results [List] of [LibraryResult]
     * @return [Point]
     */
    open fun getCenterPoint(results: List<LibraryResult>): Point {
        val markers = results
            .filter { !it.latitude.isNullOrEmpty() && !it.longitude.isNullOrEmpty() }
        if (markers.isEmpty()) {
            // Fall back to the user's location, then to a fixed point. Point.fromLngLat takes
            // longitude first.
            return getLocation()?.let { Point.fromLngLat(it.longitude, it.latitude) }
                ?: Point.fromLngLat(-98.0, 39.5)
        }

        // The !! calls cannot fail here because the filter kept only non-null coordinates.
        return getCentralGeoCoordinate(
            markers.map { result ->
                Point.fromLngLat(
                    result.longitude!!.toDouble(), result.latitude!!.toDouble()
                )
            }
        )
    }

    /**
     * Get the closest [LibraryResult] to the [center] and then calculate the zoom level
     * based on that distance, limited to 0..22.
     *
     * If no [LibraryResult] objects have a defined latitude and longitude, the distance is 0
     * and the zoom level ends up at 22.
     *
     * @param center [Point]
     * @param libraries [List] of [LibraryResult]
     * @return [Double]
     */
    open fun getZoomLevel(center: Point, libraries: List<LibraryResult>): Double {
        // This one-slot buffer is shared by every distanceBetween call. Each call overwrites
        // results[0] with the distance in meters.
        val results = FloatArray(1)
        val markers = libraries
            .filter {
                !it.latitude.isNullOrEmpty()
                        && !it.longitude.isNullOrEmpty()
            }
        // Worked zoom example: at latitude 0 with the closest library 1000 m away, ln(40075016.686
        // / 1000) ≈ 10.6, which rounds to 11. This uses the natural log. A distance of 0 makes the
        // ratio infinite, so rounding yields Long.MAX_VALUE, which is clamped to 22. Near the
        // poles cos approaches 0, so the result goes negative and is clamped to 0.
        val closestMetersFromCenter = if (markers.isEmpty()) {
            0.0
        } else {
            markers.minOf { result ->
                Location.distanceBetween(
                    center.latitude(),
                    center.longitude(),
                    result.latitude!!.toDouble(),
                    result.longitude!!.toDouble(),
                    results
                )
                // Read results[0] immediately, before the next distanceBetween call overwrites it.
                results[0]
            }.toDouble()
        }

        // 40075016.686 is the equatorial circumference of the Earth in meters
        return Math.round(
            ln(cos(Math.toRadians(center.latitude())) * 40075016.686 / closestMetersFromCenter)
        ).toDouble().coerceIn(0.0, 22.0)
    }

    /**
     * Get the user's last known location.
     *
     * @return [Location]
     */
    open fun getLocation() = getUserLocation(application)
}
