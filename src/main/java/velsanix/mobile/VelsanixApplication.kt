/*
 * Starts Koin for the whole app in the application's onCreate, which runs before any activity, so
 * later inject() and get() calls can find these modules; each single is built when it is first
 * asked for, not here.
 */
package velsanix.mobile

import android.app.Application
import androidx.work.Configuration
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import velsanix.mobile.di.coroutineModule
import velsanix.mobile.di.localCacheModule
import velsanix.mobile.di.network.networkModule
import velsanix.mobile.di.network.repository.enrichedContentRepositoryModule
import velsanix.mobile.di.network.repository.imageRepositoryModule
import velsanix.mobile.di.network.repository.libraryRepositoryModule
import velsanix.mobile.di.network.repository.loginRepositoryModule
import velsanix.mobile.di.network.repository.patronConfigRepositoryModule
import velsanix.mobile.di.network.repository.profileRepositoryModule
import velsanix.mobile.di.network.repository.searchRepositoryModule
import velsanix.mobile.di.prefsModule
import velsanix.mobile.di.viewModelModule
import velsanix.mobile.di.workManagerModule

/**
 * The application: starts Koin with the Android context and every module, and hands WorkManager
 * its configuration so that it initialises on first use.
 */
class VelsanixApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // startKoin sets up Koin's global context and may run only once per process; a second call
        // throws.
        startKoin {
            // Registered before the modules, because the prefs, work manager and network
            // definitions call androidContext() when they are built.
            androidContext(this@VelsanixApplication)
            modules(
                coroutineModule,
                prefsModule,
                localCacheModule,
                workManagerModule,
                networkModule,
                libraryRepositoryModule,
                loginRepositoryModule,
                profileRepositoryModule,
                patronConfigRepositoryModule,
                searchRepositoryModule,
                imageRepositoryModule,
                enrichedContentRepositoryModule,
                viewModelModule,
            )
        }
    }

    /**
     * Default builder settings, so WorkManager uses its own worker factory and executors.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
