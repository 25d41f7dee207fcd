package velsanix.mobile.network.login.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.PatronInfo

/**
 * Sign-in and sign-out. A successful login sets the session cookie that every patron call sends;
 * wrong credentials are answered with 401. Logout ends that session on the server.
 */
interface LoginApi {

    @POST("pws/proxy/patron/login")
    suspend fun login(@Body credentials: LoginCredentials): Response<Unit>

    @GET("pws/proxy/patron/info")
    suspend fun patronInfo(): PatronInfo

    @POST("pws/proxy/patron/logout")
    suspend fun logout(): Response<Unit>
}
