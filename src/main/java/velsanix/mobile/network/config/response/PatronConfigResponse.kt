package velsanix.mobile.network.config.response

import kotlinx.serialization.Serializable

/**
 * The app config of an institution as the server sends it.
 */
@Serializable
data class PatronConfigResponse(
    val key: Int?,
    val profileGeneralSettings: GeneralSettingsProfile,
    val profileBrandSettings: BrandSettingsProfile,
    val profilePatronSettings: PatronSettingsProfile
)
