package velsanix.mobile.network.library.response

import kotlinx.serialization.Serializable

/**
 * A library as the server describes it; [distanceInKm] is null when no location was sent.
 */
@Serializable
data class LibraryResponse(
    val displayName: String,
    val address: String,
    val city: String,
    val state: String,
    val country: String,
    val postcode: String,
    val locale: String,
    val hours: String,
    val latitude: String,
    val longitude: String,
    val phone: String,
    val url: String,
    val email: String,
    val distanceInKm: Double? = null,
    val profileInformation: ProfileInformation? = null
) {
    /**
     * The library's event, room booking and social media links.
     */
    @Serializable
    data class ProfileInformation(
        val eventsUrl: String? = null,
        val roomReservationUrl: String? = null,
        val instagramUrl: String? = null,
        val twitterUrl: String? = null,
        val facebookUrl: String? = null,
        val youtubeUrl: String? = null,
        val linkedinUrl: String? = null
    )
}
