package velsanix.mobile.model

import kotlinx.serialization.Serializable

/**
 * The signed-in patron as the server describes them: the name to greet them with and the card
 * number shown on the digital library card.
 */
@Serializable
data class PatronInfo(
    val displayName: String,
    val barcode: String
)
