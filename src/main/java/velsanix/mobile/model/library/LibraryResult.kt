package velsanix.mobile.model.library

import android.location.Address
import velsanix.mobile.utils.location.DistanceConverter

/**
 * A library near the user: address, hours, coordinates (empty when unknown), contact details and
 * links. URLs and the email address are null when the server's value is not valid.
 */
data class LibraryResult(
    val name: String,
    val address: Address?,
    val hours: String,
    val latitude: String,
    val longitude: String,
    val phoneNumber: String,
    val libraryUrl: String?,
    val eventsUrl: String?,
    val roomReservationUrl: String?,
    val emailAddress: String?,
    val distanceConverter: DistanceConverter?,
    val instagramUrl: String?,
    val twitterUrl: String?,
    val facebookUrl: String?,
    val youtubeUrl: String?,
    val linkedInUrl: String?
)
