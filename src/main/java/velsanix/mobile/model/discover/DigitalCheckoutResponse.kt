package velsanix.mobile.model.discover

/**
 * A digital checkout that succeeded: the link to the content and the apps that open it.
 */
data class DigitalCheckoutResponse(val url: String?, val accessApps: List<DigitalCheckoutAccessApp>)
