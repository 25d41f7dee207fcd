/*
 * Registers the patron config API from the shared Retrofit and one config repository bound to its
 * interface; the repository's appPrefs is resolved by type from Koin on first use.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module
import retrofit2.Retrofit
import velsanix.mobile.network.config.api.PatronConfigApi
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.network.config.repository.PatronConfigRepositoryImpl

val patronConfigRepositoryModule = module {
    single { providePatronConfigApi(get()) }
    single<PatronConfigRepository> { PatronConfigRepositoryImpl(api = get(), appPrefs = get()) }
}

private fun providePatronConfigApi(retrofit: Retrofit): PatronConfigApi =
    retrofit.create(PatronConfigApi::class.java)
