package velsanix.mobile.model.discover

/**
 * An app that opens checked-out digital content, and its link.
 */
data class DigitalCheckoutAccessApp(val type: DigitalCheckoutAccessAppEnum, val appLink: String)
