package velsanix.mobile.model.search

import kotlinx.serialization.Serializable

/**
 * A field to search by or to label a title's field: server id and display name.
 */
@Serializable
data class SearchField(val id: String, val value: String)
