/*
 * Borrower number and PIN pair, serialized to JSON by AppPrefs.
 */
package velsanix.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginCredentials (
    val borrowerNumber: String = "",
    val borrowerPin: String = ""
)
