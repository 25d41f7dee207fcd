package velsanix.mobile.network.config.response

import kotlinx.serialization.Serializable

/**
 * Logo, icon, brand colour (a colour string such as "#1E5A8C") and social media links.
 */
@Serializable
data class BrandSettingsProfile(
    val applicationLogo: String = "",
    val applicationIcon: String = "",
    val brandColor: String = "",
    val twitterUrl: String? = null,
    val instagramUrl: String? = null,
    val facebookUrl: String? = null,
    val linkedinUrl: String? = null,
    val youtubeUrl: String? = null
)
