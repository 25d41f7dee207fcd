package velsanix.mobile.ui.titles

/**
 * Key function that ignores its item and always returns null.
 */
private object HoldItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
