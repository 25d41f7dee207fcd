/*
 * Registers the login API from the shared Retrofit and one login repository; its patronState is
 * resolved by type from Koin when the repository is first requested.
 */
package velsanix.mobile.di.network.repository

import org.koin.dsl.module

import retrofit2.Retrofit

import velsanix.mobile.network.login.api.LoginApi
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.network.login.repository.LoginRepositoryImpl

val loginRepositoryModule = module {
    single { provideLoginApi(get()) }
    single<LoginRepository> { LoginRepositoryImpl(api = get(), patronState = get()) }
}

private fun provideLoginApi(retrofit: Retrofit): LoginApi =
    retrofit.create(LoginApi::class.java)
