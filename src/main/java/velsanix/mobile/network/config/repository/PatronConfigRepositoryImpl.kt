/*
 * Fetches the latest configuration for an institution from PatronConfigApi and flattens its
 * general, brand and patron settings sections into one AppConfig. The fetch and the mapping both
 * run inside runCatching, so an exception from the API call, the prefs read or any field access
 * becomes a failed Result. That failure is logged through ExceptionLogger and is not rethrown. The
 * config already stored in AppPrefs is read only to give the brand color a fallback.
 */
package velsanix.mobile.network.config.repository

import androidx.compose.ui.graphics.Color
import velsanix.mobile.androidwrappers.parseColorSafe
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.network.config.api.PatronConfigApi
import velsanix.mobile.utils.ExceptionLogger

class PatronConfigRepositoryImpl(
    private val api: PatronConfigApi,
    private val appPrefs: AppPrefs
) : PatronConfigRepository {

    /**
     * Returns success holding the freshly mapped AppConfig, or failure holding the first exception
     * thrown; callers must check the Result, since nothing is rethrown.
     */
    override suspend fun getLatestConfig(institutionId: String): Result<AppConfig> = runCatching {
        val dto = api.getLatestConfig(institutionId)
        // Only its brandColor is used, as the fallback that parseColorSafe receives below.
        val oldConfig = appPrefs.appConfig

        // Fields are copied one for one, and only locationPolicyKey gets a default, becoming 0
        // when the server sends null. Some names change on the way: allowGuestUser becomes
        // allowGuestUsers and allowBarcodeLogin becomes barcodeLogin. locationPolicyKey and
        // additionalSearchSource are read from the general settings, not the patron settings.
        AppConfig(
            key = dto.key,
            searchPolicyId = dto.profileGeneralSettings.searchPolicyId,
            contentPolicyId = dto.profileGeneralSettings.contentPolicyId,
            selfCheckOutEnabled = dto.profileGeneralSettings.selfCheckOutEnabled,
            selfCheckOutPolicyId = dto.profileGeneralSettings.selfCheckOutPolicyId,
            libraryName = dto.profileGeneralSettings.libraryName,
            defaultSearchLimit = dto.profileGeneralSettings.defaultSearchLimit,
            owningInstitutionId = dto.profileGeneralSettings.owningInstitutionId,
            applicationLogo = dto.profileBrandSettings.applicationLogo,
            applicationIcon = dto.profileBrandSettings.applicationIcon,
            brandColor = Color.parseColorSafe(
                color = dto.profileBrandSettings.brandColor,
                fallback = oldConfig.brandColor
            ),
            allowGuestUsers = dto.profilePatronSettings.allowGuestUser,
            requirePin = dto.profilePatronSettings.requirePin,
            holdPolicyKey = dto.profilePatronSettings.holdPolicyKey,
            locationPolicyKey = dto.profileGeneralSettings.locationPolicyKey ?: 0,
            allowResetPin = dto.profilePatronSettings.allowResetPin,
            resetPinUrl = dto.profilePatronSettings.resetPinUrl,
            twitterUrl = dto.profileBrandSettings.twitterUrl,
            instagramUrl = dto.profileBrandSettings.instagramUrl,
            facebookUrl = dto.profileBrandSettings.facebookUrl,
            linkedinUrl = dto.profileBrandSettings.linkedinUrl,
            youtubeUrl = dto.profileBrandSettings.youtubeUrl,
            allowCreateAccount = dto.profilePatronSettings.allowCreateAccount,
            createAccountUrl = dto.profilePatronSettings.createAccountUrl,
            deleteAccountUrl = dto.profilePatronSettings.deleteAccountUrl,
            privacyPolicyUrl = dto.profilePatronSettings.privacyPolicyUrl,
            allowDigitalLibraryCard = dto.profilePatronSettings.allowDigitalLibraryCard,
            patronBarcodeSymbology = dto.profilePatronSettings.patronBarcodeSymbology,
            barcodeStartCharacter = dto.profilePatronSettings.barcodeStartCharacter,
            barcodeStopCharacter = dto.profilePatronSettings.barcodeStopCharacter,
            barcodeLogin = dto.profilePatronSettings.allowBarcodeLogin,
            additionalSearchSource = dto.profileGeneralSettings.additionalSearchSource
        )
    }.onFailure { e ->
        ExceptionLogger.error(e)
    }
}
