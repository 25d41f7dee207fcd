/*
 * Turns a per-hold content-type function into one that takes an index, looking up that index in
 * the given hold list.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.model.account.AccountHold

private class HoldItemContentType(
    private val contentType: (item: AccountHold) -> Any?,
    private val items: List<AccountHold>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
