package velsanix.mobile.network.profile.response

import kotlinx.serialization.Serializable

/**
 * The institution the signed-in patron belongs to.
 */
@Serializable
data class HomeProfileResponse(val institutionId: String)
