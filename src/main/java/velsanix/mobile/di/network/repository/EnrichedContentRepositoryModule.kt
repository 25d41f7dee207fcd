/*
 * Registers the enriched content API, built from the shared Retrofit, and its repository as Koin
 * singles; the repository is bound to its interface, so callers ask for EnrichedContentRepository.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module
import retrofit2.Retrofit
import velsanix.mobile.network.enrichedContent.api.EnrichedContentApi
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepositoryImpl

val enrichedContentRepositoryModule = module {
    single { provideEnrichedContentApi(get()) }
    single<EnrichedContentRepository> { EnrichedContentRepositoryImpl(api = get()) }
}

private fun provideEnrichedContentApi(retrofit: Retrofit): EnrichedContentApi =
    retrofit.create(EnrichedContentApi::class.java)
