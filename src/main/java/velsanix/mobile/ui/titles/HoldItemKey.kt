/*
 * Turns a per-hold key function into one that takes an index, reading the hold at that position
 * from the given list.
 */
package velsanix.mobile.ui.titles

import velsanix.mobile.model.account.AccountHold

private class HoldItemKey(
    private val key: (item: AccountHold) -> Any?,
    private val items: List<AccountHold>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
