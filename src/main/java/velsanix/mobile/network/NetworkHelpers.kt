/*
 * Rethrows a Retrofit response with a 4xx or 5xx status as an HttpException.
 */
package velsanix.mobile.network

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

fun <T> throwIfResponseFailed(response: Response<T>) {
    if (!response.isSuccessful && response.code() in 400..599) {
        // Response.error rejects a null body, so an empty body is built.
        val body = response.errorBody() ?: "".toResponseBody("text/plain".toMediaTypeOrNull())
        throw HttpException(Response.error<T>(response.code(), body))
    }
}
