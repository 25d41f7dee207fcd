package velsanix.mobile.model.search

/**
 * One value of a title's field; [code] is the server's code for it, when it has one. It reads as
 * its value, so a list of values joins into the text shown.
 */
data class SearchResultField(val code: String?, val value: String) {
    override fun toString(): String = value
}
