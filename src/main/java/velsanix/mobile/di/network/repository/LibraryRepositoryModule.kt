/*
 * Registers Koin singletons for the Retrofit-built LibraryApi and a LibraryRepositoryImpl that
 * receives that API and the configuration from AppPrefs.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module

import retrofit2.Retrofit

import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.network.library.api.LibraryApi
import velsanix.mobile.network.library.repository.LibraryRepository
import velsanix.mobile.network.library.repository.LibraryRepositoryImpl

val libraryRepositoryModule = module {
    single { provideLibraryApi(get()) }
    // The configuration is read from AppPrefs once, when this singleton is first resolved, so
    // later writes to appConfig do not reach it.
    single<LibraryRepository> {
        provideLibraryRepository(
            libraryApi = get(),
            appConfig = get<AppPrefs>().appConfig
        )
    }
}

private fun provideLibraryApi(retrofit: Retrofit): LibraryApi =
    retrofit.create(LibraryApi::class.java)

private fun provideLibraryRepository(
    libraryApi: LibraryApi,
    appConfig: AppConfig
): LibraryRepository =
    LibraryRepositoryImpl(libraryApi, appConfig)
