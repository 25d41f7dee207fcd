/*
 * Registers the image API from the shared Retrofit and one image repository, bound to the
 * ImageRepository interface that callers inject.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module
import retrofit2.Retrofit
import velsanix.mobile.network.image.api.ImageApi
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.image.repository.ImageRepositoryImpl

val imageRepositoryModule = module {
    single { provideImageApi(get()) }
    single<ImageRepository> { ImageRepositoryImpl(api = get()) }
}

private fun provideImageApi(retrofit: Retrofit): ImageApi =
    retrofit.create(ImageApi::class.java)
