package velsanix.mobile.network.image.api

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface ImageApi {

    /**
     * The bytes of the image at [url] (absolute, or relative to the server).
     */
    @GET
    suspend fun getImage(@Url url: String): ResponseBody
}
