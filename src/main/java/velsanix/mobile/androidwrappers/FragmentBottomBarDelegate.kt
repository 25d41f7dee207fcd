package velsanix.mobile.androidwrappers

import velsanix.mobile.ui.bottomMenu.NavigationItem

/**
 * What the activity asks of the fragment on screen: whether the bottom bar shows, which tab it
 * highlights, the fragment's destination id in the navigation graph, and what back does.
 */
interface FragmentBottomBarDelegate {
    fun showBottomBar(): Boolean

    fun navigationTab(): NavigationItem?

    fun navigationId(): Int

    fun onBackPressed()
}
