/*
 * Turns a per-item content-type function into an index lookup; the index must be in bounds.
 */
package velsanix.mobile.ui.titles

class ContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
