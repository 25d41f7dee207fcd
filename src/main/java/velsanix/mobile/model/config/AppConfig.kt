/*
 * Holds one library's app settings as an immutable, serializable data class, with a way to build a
 * fallback from bundled resources. kotlinx.serialization encodes and decodes it, and the Compose
 * Color field goes through ColorSerializer. defaultAppConfig fills only the resource-backed fields
 * from the Context. It sets every other field to an empty string, false or null, so callers
 * reading a default config get those placeholders.
 */
package velsanix.mobile.model.config

import android.content.Context
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.toIntSafe
import velsanix.mobile.utils.serializers.ColorSerializer

/**
 * None of the properties declares a default value, so kotlinx.serialization by default requires
 * every one of them, the nullable ones included, to be present in the decoded input. Because it is
 * a data class, copy can change selected fields of an existing config.
 */
@Serializable
data class AppConfig(
  val key: Int?,
  val searchPolicyId: String,
  val contentPolicyId: String,
  val selfCheckOutEnabled: Boolean,
  val selfCheckOutPolicyId: String,
  val libraryName: String,
  val defaultSearchLimit: Int?,
  val owningInstitutionId: String,
  val applicationLogo: String,
  val applicationIcon: String,
  @Serializable(with = ColorSerializer::class)
  val brandColor: Color,
  val allowGuestUsers: Boolean,
  val requirePin: Boolean,
  val holdPolicyKey: Int?,
  val locationPolicyKey: Int?,
  val allowResetPin: Boolean,
  val resetPinUrl: String?,
  val twitterUrl: String?,
  val instagramUrl: String?,
  val facebookUrl: String?,
  val linkedinUrl: String?,
  val youtubeUrl: String?,
  val allowCreateAccount: Boolean,
  val createAccountUrl: String?,
  val deleteAccountUrl: String?,
  val privacyPolicyUrl: String?,
  val allowDigitalLibraryCard: Boolean,
  val patronBarcodeSymbology: String?,
  val barcodeStartCharacter: String?,
  val barcodeStopCharacter: String?,
  val barcodeLogin: Boolean,
  val additionalSearchSource: String
) {

    /**
     * The brand colour resource becomes a packed ARGB Int through getColor and is then wrapped in
     * a Compose Color. locationPolicyKey is the only Int field read from a string resource, and
     * toIntSafe turns that string into the Int? the constructor needs.
     */
    companion object {
        // Builds a config from the values bundled in the app resources

        fun defaultAppConfig(context: Context): AppConfig = AppConfig(
            key = null,
            searchPolicyId = context.getString(R.string.sdSearchPolicy),
            contentPolicyId = context.getString(R.string.syndeticsPolicyId),
            owningInstitutionId = context.getString(R.string.sdInstitution),
            brandColor = Color(context.getColor(R.color.brandPrimary)),
            allowGuestUsers = context.resources.getBoolean(R.bool.allowGuestUserFlag),
            requirePin = context.resources.getBoolean(R.bool.requirePinFlag),
            locationPolicyKey = context.getString(R.string.locationPolicyKey)
                .toIntSafe(),
            allowResetPin = context.resources.getBoolean(R.bool.resetPinFlag),
            resetPinUrl = context.getString(R.string.resetPinUrl),
            allowCreateAccount = context.resources.getBoolean(R.bool.createAccountFlag),
            createAccountUrl = context.getString(R.string.createAccountUrl),
            deleteAccountUrl = context.getString(R.string.deleteAccountUrl),
            privacyPolicyUrl = context.getString(R.string.privacyPolicyUrl),
            barcodeLogin = context.resources.getBoolean(R.bool.allowBarcodeLoginFlag),
            libraryName = "",
            allowDigitalLibraryCard = false,
            selfCheckOutEnabled = false,
            selfCheckOutPolicyId = "",
            defaultSearchLimit = null,
            holdPolicyKey = null,
            applicationIcon = "",
            applicationLogo = "",
            patronBarcodeSymbology = "",
            barcodeStartCharacter = null,
            barcodeStopCharacter = null,
            additionalSearchSource = "",
            twitterUrl = null,
            instagramUrl = null,
            facebookUrl = null,
            linkedinUrl = null,
            youtubeUrl = null,
        )

    }
}
