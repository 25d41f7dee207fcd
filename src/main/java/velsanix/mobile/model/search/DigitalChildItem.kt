package velsanix.mobile.model.search

/**
 * A part of a digital title, and the path that checks it out.
 */
data class DigitalChildItem(val id: String, val name: String, val coverImageUrl: String?, val accessUrl: String)
