package velsanix.mobile.network.config.response

import kotlinx.serialization.Serializable

/**
 * What patrons may do in the app (guest use, PIN, reset, sign-up, library card, barcode login),
 * the hold policy, the web pages for those, and how the patron barcode is drawn.
 */
@Serializable
data class PatronSettingsProfile(
    val allowGuestUser: Boolean,
    val requirePin: Boolean,
    val allowResetPin: Boolean,
    val allowCreateAccount: Boolean,
    val allowDigitalLibraryCard: Boolean,
    val allowBarcodeLogin: Boolean,
    val holdPolicyKey: Int? = null,
    val resetPinUrl: String? = null,
    val createAccountUrl: String? = null,
    val deleteAccountUrl: String? = null,
    val privacyPolicyUrl: String? = null,
    val barcodeStartCharacter: String? = null,
    val barcodeStopCharacter: String? = null,
    val patronBarcodeSymbology: String? = null
)
