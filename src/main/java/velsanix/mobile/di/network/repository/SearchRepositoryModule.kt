/*
 * Registers the search API, made from the shared Retrofit, and the search repository, whose
 * appPrefs is resolved by type from Koin.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module
import retrofit2.Retrofit
import velsanix.mobile.network.search.api.SearchApi
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.network.search.repository.SearchRepositoryImpl

val searchRepositoryModule = module {
    single { provideSearchApi(get()) }
    // One instance, so loadMoreResults continues the search the Discover screen started.
    single<SearchRepository> { SearchRepositoryImpl(api = get(), appPrefs = get()) }
}

/**
 * Retrofit builds the implementation from the annotated interface; because the definition is
 * single, this runs once.
 */
private fun provideSearchApi(retrofit: Retrofit): SearchApi =
    retrofit.create(SearchApi::class.java)
