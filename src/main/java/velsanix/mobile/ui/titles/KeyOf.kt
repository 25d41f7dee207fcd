/*
 * Turns a per-item key function into an index lookup returning non-null keys.
 */
package velsanix.mobile.ui.titles

class KeyOf(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
