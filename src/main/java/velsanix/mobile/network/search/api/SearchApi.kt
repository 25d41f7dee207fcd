package velsanix.mobile.network.search.api

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import velsanix.mobile.network.search.response.DigitalCheckoutResult
import velsanix.mobile.network.search.response.DigitalChildItemsResponse
import velsanix.mobile.network.search.response.DigitalHoldResponse
import velsanix.mobile.network.search.response.DigitalTitleResponse
import velsanix.mobile.network.search.response.PhysicalTitleResponse
import velsanix.mobile.network.search.response.SearchFieldsResponse
import velsanix.mobile.network.search.response.SearchLimitsResponse
import velsanix.mobile.network.search.response.SearchResponse
import velsanix.mobile.network.search.response.SearchTargetsResponse
import velsanix.mobile.network.search.response.SummaryResponse

interface SearchApi {

    /**
     * Searches the catalogue with [searchBy] (a query, or FIELD:"query"), the facets
     * ("NAME:code1 || code2", one parameter each) and the limit, a page of [displayCount] from
     * [startingIndex]; or, with [documentId], fetches that one title with all its fields.
     */
    @GET("pws/proxy/search/catalog")
    suspend fun search(
        @Query("searchPolicyId") searchPolicyId: String,
        @Query("q") searchBy: String?,
        @Query("displayCount") displayCount: Int?,
        @Query("startingIndex") startingIndex: Int?,
        @Query("displayLanguage") displayLanguage: String,
        @Query("facets") searchFacets: List<String>?,
        @Query("limit") searchLimitKey: Int?,
        @Query("documentId") documentId: String?
    ): SearchResponse

    @GET("pws/proxy/search/targets")
    suspend fun searchTargets(@Query("searchPolicyId") searchPolicyId: String): SearchTargetsResponse

    /**
     * The fields of a search target; every field with its label when [getAllTranslations].
     */
    @GET("pws/proxy/search/fields")
    suspend fun searchFields(
        @Query("targetId") targetId: String?,
        @Query("getAllTranslations") getAllTranslations: Boolean
    ): SearchFieldsResponse

    @GET("pws/proxy/search/limits")
    suspend fun searchLimits(
        @Query("searchPolicyId") searchPolicyId: String,
        @Query("displayLanguage") displayLanguage: String
    ): SearchLimitsResponse

    @GET("pws/proxy/catalog/summary")
    suspend fun summary(
        @Query("ercId") ercId: String?,
        @Query("catalogingKey") catalogingKey: String?
    ): SummaryResponse

    @GET("pws/proxy/digital/title/{titleId}")
    suspend fun digitalTitleDetails(
        @Path("titleId") titleId: String?,
        @Query("borrowerNumber") borrowerNumber: String
    ): DigitalTitleResponse

    /**
     * Copies by library, with distances from the given coordinates; holdable under the hold policy.
     */
    @GET("pws/proxy/catalog/title/{key}/availability")
    suspend fun physicalTitleDetails(
        @Path("key") key: String?,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?,
        @Query("holdPolicyKey") holdPolicyKey: Int?
    ): PhysicalTitleResponse

    @GET("pws/proxy/digital/title/{titleId}/parts")
    suspend fun digitalChildItems(
        @Path("titleId") titleId: String?,
        @Query("pageIndex") pageIndex: Int?,
        @Query("pageSize") pageSize: Int?
    ): DigitalChildItemsResponse

    /**
     * Checks out a digital format; [path] is pws/proxy followed by the format's accessUrl.
     */
    @FormUrlEncoded
    @POST
    suspend fun checkoutDigitalItem(
        @Url path: String,
        @Field("borrowerNumber") borrowerNumber: String,
        @Field("borrowerPin") borrowerPin: String
    ): DigitalCheckoutResult

    @FormUrlEncoded
    @POST("pws/proxy/digital/title/{titleId}/hold")
    suspend fun holdDigitalItem(
        @Path("titleId") titleId: String?,
        @Field("email") email: String?,
        @Field("autoCheckout") autoCheckout: Boolean,
        @Field("borrowerNumber") borrowerNumber: String,
        @Field("borrowerPin") borrowerPin: String
    ): DigitalHoldResponse
}
