package velsanix.mobile

import android.app.Application
import androidx.work.Configuration
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import velsanix.mobile.di.coroutineModule
import velsanix.mobile.di.localCacheModule
import velsanix.mobile.di.network.repository.libraryRepositoryModule
import velsanix.mobile.di.viewModelModule

/**
 * The application: starts Koin with the Android context and every module, and hands WorkManager
 * its configuration so that it initialises on first use.
 */
class VelsanixApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@VelsanixApplication)
            modules(
                coroutineModule,
                localCacheModule,
                viewModelModule,
                libraryRepositoryModule,
            )
        }
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
