package velsanix.mobile.network.interceptors

import android.content.Context
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import velsanix.mobile.R
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.utils.LocaleHelper

class ConnectivityInterceptor(
    private val connectionMonitor: ConnectionMonitor,
    val context: Context,
    val appConfig: AppConfig
) : Interceptor {
    /**
     * Kept as an interface so the connectivity check can be swapped out, for example in tests.
     */
    interface ConnectionMonitor {
        fun isConnected(): Boolean
    }


    override fun intercept(chain: Interceptor.Chain): Response {

        // Query the current network connectivity state before executing each request
        if (!connectionMonitor.isConnected()) {
            // Subclassing IOException lets OkHttp and Retrofit surface this like any other I/O
            // failure. No request is sent and the chain is never called.
            throw NoInternetConnectionException(context.getString(R.string.common_message_no_network))
        }

        // Retrieve the outgoing request
        val request = chain.request()

        // header() replaces any value of the same name, so these two always override what the
        // caller set.
        val requestBuilder = request.newBuilder()
            .header("SD-Originating-App-Id","BCMOBILE2")
            // Append accept-language as header
            .header("accept-language", LocaleHelper.getDisplayLanguageCode())

        // Only add the institution Id when the request doesn't already carry one
        val currentInstitutionId = request.header("SD-Institution")
        // An empty header counts as absent. Only a non-empty caller-supplied institution is kept.
        if (currentInstitutionId.isNullOrEmpty()) {
            requestBuilder.header("SD-Institution", appConfig.owningInstitutionId)
        }

        // Build the request again and pass it down the chain to the next interceptor.
        return chain.proceed(requestBuilder.build())
    }

    /**
     * Thrown when a request is attempted while there is no network connection.
     */
    class NoInternetConnectionException(message: String) : IOException(message)
}
