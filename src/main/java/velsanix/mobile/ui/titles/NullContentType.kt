package velsanix.mobile.ui.titles

/**
 * Returns null for every item, so all items share one content type.
 */
object NullContentType: (Any?) -> kotlin.Nothing? {
    override fun invoke(
        p1: Any?
    ): Nothing? = null

}
