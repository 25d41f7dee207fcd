/*
 * Content-type function that gives every item null, so all items share one type.
 */
package velsanix.mobile.ui.titles

object NullContentType: (Any?) -> Nothing? {
    override fun invoke(
        item: Any?
    ): Nothing? = null

}
