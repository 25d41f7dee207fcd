/*
 * Answers the interceptor's connection check from the system connectivity service.
 */
package velsanix.mobile.network.interceptors

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells [ConnectivityInterceptor] whether the device's active network is connected.
 */
class NetworkConnectionMonitor(context: Context) : ConnectivityInterceptor.ConnectionMonitor {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * activeNetworkInfo is deprecated, hence the suppression; with no active network it is null,
     * which counts as disconnected.
     */
    @Suppress("DEPRECATION")
    override fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
