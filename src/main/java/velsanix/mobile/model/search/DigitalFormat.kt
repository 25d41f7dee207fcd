package velsanix.mobile.model.search

import kotlinx.serialization.Serializable

/**
 * A format a digital title can be checked out in, and the path that checks it out.
 */
@Serializable
data class DigitalFormat(val key: String, val name: String, val accessUrl: String)
