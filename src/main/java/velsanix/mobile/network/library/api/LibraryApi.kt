/*
 * Declares a Retrofit endpoint that posts a search body to a location-policy path and returns the
 * matching libraries, sent with a resource-specific JSON content type.
 */
package velsanix.mobile.network.library.api

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import velsanix.mobile.network.library.requestBody.LibraryRequestBody
import velsanix.mobile.network.library.response.LibraryResponse

interface LibraryApi {

    @POST("pws/proxy/patron/locationpolicy/visible/{policyKey}")

    @Headers(
        "Content-Type: application/vnd.sirsidynix.roa.resource.v2+json"
    )
    /**
     * The policy key fills the {policyKey} segment of the path.
     */
    suspend fun institutionsByProximity(
        @Path(
            "policyKey",
        ) locationPolicyKey: Int?,
        @Body body: LibraryRequestBody
    ): List<LibraryResponse>

}
