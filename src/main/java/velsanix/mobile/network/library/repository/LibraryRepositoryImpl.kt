/*
 * Fetches libraries near a coordinate through LibraryApi and maps each response into a
 * LibraryResult. The request body is built from the caller's paging and location filter, and it is
 * sent with the policy key from AppConfig. Response fields are trimmed before use, and the
 * library, events and room-reservation URLs and the email are kept only when Android's validators
 * accept them. Any exception from building, calling or mapping is logged and returned as a failed
 * Result instead of being thrown.
 */
package velsanix.mobile.network.library.repository

import android.content.res.Resources
import android.location.Address
import android.util.Patterns
import android.webkit.URLUtil
import java.util.Locale
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.network.library.api.LibraryApi
import velsanix.mobile.network.library.requestBody.LibraryRequestBody
import velsanix.mobile.utils.ExceptionLogger
import velsanix.mobile.utils.location.DistanceConverter

/**
 * Implementation of [LibraryRepository], which is responsible for abstracting
 * access to the [LibraryApi].
 */
class LibraryRepositoryImpl(private val api: LibraryApi, val appConfig: AppConfig) :
    LibraryRepository {


    /**
     * Retrieves a list of [LibraryResult] by proximity,
     * using the underlying [LibraryApi].
     *
     * @return [Result] which is either a list of [LibraryResult] or error.
     */
    override suspend fun getLibrariesByProximity(
        latitude: String?, longitude: String?, perPage: Int?, page: Int?, filterByValidLocation: Boolean,
    ): Result<List<LibraryResult>> = try {
        // The fifth argument is always true here; only filterByValidLocation varies with the
        // caller.
        val request = LibraryRequestBody(
            latitude,
            longitude,
            perPage,
            page,
            true,
            filterByValidLocation
        )
        val data = api.institutionsByProximity(appConfig.locationPolicyKey, request).map {
            // A distance converter exists only when the response carries distanceInKm, and it is
            // built with the first locale of the system configuration read from
            // Resources.getSystem(), not the app's own resources.
            val distanceConverter = it.distanceInKm?.let { km ->
                val currentLocale = Resources.getSystem().configuration.locales[0]
                DistanceConverter(km, locale = currentLocale)
            }

            // The address locale comes from the response's language tag, so "en-US" gives English
            // as used in the United States.
            val address = Address(Locale.forLanguageTag(it.locale)).apply {
                thoroughfare = it.address.trim()
                locality = it.city.trim()
                adminArea = it.state.trim()
                countryCode = it.country.trim()
                postalCode = it.postcode.trim()
            }

            // Social links pass through untrimmed and unchecked, while the other URLs and the
            // email become null when they are absent or fail validation.
            LibraryResult(
                name = it.displayName.trim(),
                address = address,
                hours = it.hours.trim(),
                latitude = it.latitude.trim(),
                longitude = it.longitude.trim(),
                phoneNumber = it.phone.trim(),
                libraryUrl = if (URLUtil.isValidUrl(it.url.trim())) it.url.trim() else null,
                eventsUrl = if (URLUtil.isValidUrl(it.profileInformation?.eventsUrl?.trim())) it.profileInformation?.eventsUrl?.trim() else null,
                roomReservationUrl = if (URLUtil.isValidUrl(it.profileInformation?.roomReservationUrl?.trim())) it.profileInformation?.roomReservationUrl?.trim() else null,
                emailAddress = if (Patterns.EMAIL_ADDRESS.matcher(it.email.trim()).matches()) it.email.trim() else null,
                distanceConverter = distanceConverter,
                instagramUrl = it.profileInformation?.instagramUrl,
                twitterUrl = it.profileInformation?.twitterUrl,
                facebookUrl = it.profileInformation?.facebookUrl,
                youtubeUrl = it.profileInformation?.youtubeUrl,
                linkedInUrl = it.profileInformation?.linkedinUrl
            )
        }
        Result.success(data)
    } catch (ex: Throwable) {
        ExceptionLogger.error(ex)
        Result.failure(ex)
    }
}
