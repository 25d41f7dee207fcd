/*
 * Registers the profile API from the shared Retrofit and one profile repository bound to its
 * interface; patronState comes from Koin by type when the repository is first built.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module

import retrofit2.Retrofit

import velsanix.mobile.network.profile.api.ProfileApi
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.network.profile.repository.ProfileRepositoryImpl

val profileRepositoryModule = module {
    single { provideProfileApi(get()) }
    single<ProfileRepository> { ProfileRepositoryImpl(api = get(), patronState = get()) }
}

private fun provideProfileApi(retrofit: Retrofit): ProfileApi =
    retrofit.create(ProfileApi::class.java)
