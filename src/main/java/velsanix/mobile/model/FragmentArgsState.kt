package velsanix.mobile.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import velsanix.mobile.ui.bottomMenu.NavigationItem

/**
 * Carries each fragment's argument from the screen that navigates to the fragment that is
 * created, keyed by the destination's navigation id. An argument is handed over once: popping it
 * removes it, and a newer push for the same destination replaces one not yet taken. Also holds the
 * tab the bottom bar highlights.
 */
class FragmentArgsState {

    private val args = mutableMapOf<Int, Any?>()

    /**
     * Set by each fragment as its view is created. Compose state, so the bottom bar follows it.
     */
    val currentTab: MutableState<NavigationItem?> = mutableStateOf(null)

    fun pushArgFor(navigationId: Int, data: Any?) {
        args[navigationId] = data
    }

    /**
     * The argument waiting for [navigationId], or null when there is none or it was already taken.
     */
    fun popArgsFor(navigationId: Int): Any? = args.remove(navigationId)
}
