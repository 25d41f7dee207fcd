package velsanix.mobile.di

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.local.PreferenceDataSaver

/**
 * The app's stored settings; both need an Android context registered when Koin starts.
 */
val prefsModule = module {
    single { PreferenceDataSaver(androidContext()) }
    single { AppPrefs(get(), androidContext()) }
}
