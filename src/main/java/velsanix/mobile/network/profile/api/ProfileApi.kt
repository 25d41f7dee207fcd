/*
 * Declares the Retrofit endpoints for reading and changing the patron's account. Calls that return
 * a model are decoded from the response body and throw on an HTTP error, while those returning
 * Response<Unit> hand the status back for the caller to check. Item keys travel in the path; new
 * holds and suspensions travel as request bodies.
 */
package velsanix.mobile.network.profile.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.model.account.PickupLocation
import velsanix.mobile.network.profile.requestBody.HoldRequestBody
import velsanix.mobile.network.profile.requestBody.SuspendHoldRequestBody
import velsanix.mobile.network.profile.response.BlockListEntry
import velsanix.mobile.network.profile.response.CheckoutResponse
import velsanix.mobile.network.profile.response.HoldResponse
import velsanix.mobile.network.profile.response.HomeProfileResponse

/**
 * The signed-in patron's account. Every call but [applicationLogo] needs the session cookie set at
 * login; without it the server answers 401. [kind] is "digital" or "physical".
 */
interface ProfileApi {

    /**
     * Summary and pickup locations decode straight into app models; checkouts and holds use
     * response types that the repository maps.
     */
    @GET("pws/proxy/patron/summary")
    suspend fun summary(): AccountSummary

    @GET("pws/proxy/patron/checkouts/{kind}")
    suspend fun checkouts(@Path("kind") kind: String): List<CheckoutResponse>

    /**
     * Renewal answers with the updated checkout; return answers with a status only.
     */
    @POST("pws/proxy/patron/checkouts/{key}/renew")
    suspend fun renewCheckout(@Path("key") checkoutKey: String): CheckoutResponse

    @POST("pws/proxy/patron/checkouts/{key}/return")
    suspend fun returnCheckout(@Path("key") checkoutKey: String): Response<Unit>

    @GET("pws/proxy/patron/holds/{kind}")
    suspend fun holds(@Path("kind") kind: String): List<HoldResponse>

    /**
     * Title holds and copy holds share this endpoint; the body's fields tell them apart.
     */
    @POST("pws/proxy/patron/holds")
    suspend fun placeHold(@Body body: HoldRequestBody): Response<Unit>

    @DELETE("pws/proxy/patron/holds/{key}")
    suspend fun cancelHold(@Path("key") holdKey: String): Response<Unit>

    /**
     * Suspending PUTs to the hold's suspension path, and unsuspending DELETEs that same path.
     */
    @PUT("pws/proxy/patron/holds/{key}/suspension")
    suspend fun suspendHold(
        @Path("key") holdKey: String,
        @Body body: SuspendHoldRequestBody
    ): Response<Unit>

    @DELETE("pws/proxy/patron/holds/{key}/suspension")
    suspend fun unsuspendHold(@Path("key") holdKey: String): Response<Unit>

    @GET("pws/proxy/patron/fines")
    suspend fun fines(): List<BlockListEntry>

    @GET("pws/proxy/patron/pickuplocations")
    suspend fun pickupLocations(): List<PickupLocation>

    @GET("pws/proxy/patron/homeprofile")
    suspend fun homeProfile(): HomeProfileResponse

    /**
     * A null key (the app's built-in config has none) is refused before any request is sent.
     */
    @GET("pws/proxy/patron/config/logo/{key}")
    suspend fun applicationLogo(@Path("key") appConfigKey: Int?): ResponseBody
}
