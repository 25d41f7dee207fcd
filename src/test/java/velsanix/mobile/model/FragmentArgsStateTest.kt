/*
 * Checks the FragmentArgsState held by the running global Koin context: an argument pushed for a
 * destination id is read once through a fragment's argData and then gone. The @After stops Koin so
 * that each test starts from a fresh context whose state is empty. Both tests push arguments
 * directly and read them through new HomeFragment instances.
 */
package velsanix.mobile.model

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.R
import velsanix.mobile.ui.home.HomeFragment

/**
 * An argument pushed for a destination reaches that destination's fragment once, through the
 * FragmentArgsState the app's Koin holds.
 */
@RunWith(RobolectricTestRunner::class)
class FragmentArgsStateTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun argumentIsHandedToItsDestinationOnce() {
        val argsState = GlobalContext.get().get<FragmentArgsState>()
        val state = HomeState(showHeader = false, popToTop = true)
        argsState.pushArgFor(R.id.navigation_home, state)
        argsState.pushArgFor(R.id.navigation_discover, "other")

        val home = HomeFragment()
        assertEquals(state, home.argData)
        // A second read on the same fragment, and a read on a new HomeFragment, both give null, so
        // the argument is consumed rather than kept.
        assertNull(home.argData)
        assertNull(HomeFragment().argData)
        // The other destination's argument is still waiting for it.
        assertEquals("other", argsState.popArgsFor(R.id.navigation_discover))
    }

    @Test
    fun newerArgumentReplacesOneNotYetTaken() {
        val argsState = GlobalContext.get().get<FragmentArgsState>()
        argsState.pushArgFor(R.id.navigation_home, HomeState(showLoginSheet = true))
        argsState.pushArgFor(R.id.navigation_home, HomeState(expiredSession = true))

        assertEquals(HomeState(expiredSession = true), HomeFragment().argData)
        // Null here shows that the replaced argument was dropped and not queued behind the newer
        // one.
        assertNull(argsState.popArgsFor(R.id.navigation_home))
    }
}
