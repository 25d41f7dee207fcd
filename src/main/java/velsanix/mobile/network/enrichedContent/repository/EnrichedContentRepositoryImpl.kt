/*
 * Fetches a cover through the enriched-content API and decodes it into a bitmap, logging any
 * failure and returning it as a Result; the search-result overload asks for size M with that
 * result's identifiers.
 */
package velsanix.mobile.network.enrichedContent.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.enrichedContent.api.EnrichedContentApi
import velsanix.mobile.utils.ExceptionLogger

/**
 * Fetches covers through [EnrichedContentApi] and decodes them.
 */
class EnrichedContentRepositoryImpl(private val api: EnrichedContentApi) : EnrichedContentRepository {

    override suspend fun getCoverArt(
        title: String?, author: String?, isbn: String?, size: String, upcNumber: String?, oclcNumber: String?
    ): Result<Bitmap> = runCatching {
        // use closes the body even if decoding throws; a null from decodeStream, meaning
        // unreadable bytes, becomes an IOException.
        api.coverImage(title, author, isbn, size, upcNumber, oclcNumber).use { body ->
            BitmapFactory.decodeStream(body.byteStream()) ?: throw IOException("No cover for $title")
        }
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun getCoverArt(result: SearchResult): Result<Bitmap> =
        getCoverArt(result.title, result.author, result.isbn, "M", result.upc, result.oclc)
}
