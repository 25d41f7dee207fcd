/*
 * Registers app-wide state holders as Koin singletons, so injection points share one instance
 * each.
 */
package velsanix.mobile.di

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import velsanix.mobile.model.FragmentArgsState
import velsanix.mobile.states.CheckoutsState
import velsanix.mobile.states.HoldsState
import velsanix.mobile.states.InstitutionState
import velsanix.mobile.states.PatronState

/**
 * Local (mini) caching
 */
internal val localCacheModule = module {
    // Needs androidContext registered at Koin startup, or resolving PatronState fails.
    single { PatronState(false, context = androidContext()) }
    single { HoldsState() }
    single { CheckoutsState() }
    single { InstitutionState() }
    single { FragmentArgsState() }
}
