package velsanix.mobile.network.interceptors

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells [ConnectivityInterceptor] whether the device's active network reaches the internet.
 */
class NetworkConnectionMonitor(context: Context) : ConnectivityInterceptor.ConnectionMonitor {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    override fun isConnected(): Boolean = connectivityManager.activeNetwork
        ?.let { connectivityManager.getNetworkCapabilities(it) }
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
