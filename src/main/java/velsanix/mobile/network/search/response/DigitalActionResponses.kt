package velsanix.mobile.network.search.response

import kotlinx.serialization.Serializable

/**
 * The answer to a digital checkout: on success the content's url and the apps that open it, else
 * the reason in [message].
 */
@Serializable
data class DigitalCheckoutResult(
    val success: Boolean,
    val message: Message,
    val url: String? = null,
    val checkoutAccessApps: AccessApps = AccessApps(emptyList())
) {
    @Serializable
    data class Message(val value: String)

    @Serializable
    data class AccessApps(val appList: List<AccessApp>)

    @Serializable
    data class AccessApp(val id: String, val appLink: String)
}

/**
 * The answer to a digital hold: whether it was placed, and the server's message.
 */
@Serializable
data class DigitalHoldResponse(val success: Boolean? = null, val message: String? = null)
