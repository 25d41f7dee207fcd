package velsanix.mobile.model.discover

/**
 * Where digital content opens; UNKNOWN for an app id the server sends that the app does not know.
 */
enum class DigitalCheckoutAccessAppEnum { ANDROID, IOS, BROWSER, UNKNOWN }
