package velsanix.mobile.di

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import velsanix.mobile.workmanager.WorkManagerWrapper

/**
 * Background work (the auto-logout timer); needs an Android context registered when Koin starts.
 */
val workManagerModule = module {
    single { WorkManagerWrapper(androidContext()) }
}
