package velsanix.mobile.di.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.network.CookieJarWrapper
import velsanix.mobile.network.interceptors.ConnectivityInterceptor
import velsanix.mobile.network.interceptors.NetworkConnectionMonitor

/**
 * The HTTP stack: one cookie jar for the session, OkHttp with the connectivity interceptor, and
 * Retrofit on the server that R.string.apiBaseUrl names, reading JSON with kotlinx.serialization.
 */
val networkModule = module {
    single { CookieJarWrapper() }
    single<ConnectivityInterceptor.ConnectionMonitor> { NetworkConnectionMonitor(androidContext()) }
    // The app config is read once, when the client is built, as in libraryRepositoryModule.
    single { ConnectivityInterceptor(get(), androidContext(), get<AppPrefs>().appConfig) }
    single {
        OkHttpClient.Builder()
            .cookieJar(get<CookieJarWrapper>())
            .addInterceptor(get<ConnectivityInterceptor>())
            .build()
    }
    single {
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.apiBaseUrl))
            .client(get())
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build()
    }
}
