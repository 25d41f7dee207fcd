/*
 * Retrofit call that fetches an institution's app config: the id fills the path, which resolves
 * against the apiBaseUrl base, and the JSON, with unknown keys ignored, decodes into
 * PatronConfigResponse.
 */
package velsanix.mobile.network.config.api

import retrofit2.http.GET
import retrofit2.http.Path
import velsanix.mobile.network.config.response.PatronConfigResponse

interface PatronConfigApi {

    /**
     * The current app config of the institution.
     */
    @GET("pws/proxy/patron/config/{institutionId}")
    suspend fun getLatestConfig(@Path("institutionId") institutionId: String): PatronConfigResponse
}
