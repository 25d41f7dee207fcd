package velsanix.mobile.network.enrichedContent.api

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

interface EnrichedContentApi {

    /**
     * The cover of the title found by its identifiers, or by title and author, in [size] (S, M or L).
     */
    @GET("pws/proxy/enrichedcontent/cover")
    suspend fun coverImage(
        @Query("title") title: String?,
        @Query("author") author: String?,
        @Query("isbn") isbn: String?,
        @Query("size") size: String,
        @Query("upc") upcNumber: String?,
        @Query("oclc") oclcNumber: String?
    ): ResponseBody
}
