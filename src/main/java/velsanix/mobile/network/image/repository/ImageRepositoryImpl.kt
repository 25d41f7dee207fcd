/*
 * Downloads an image by URL, decodes it into a bitmap and logs any failure before returning it as
 * a Result; covers reuse this path with the search result's URL.
 */
package velsanix.mobile.network.image.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.network.image.api.ImageApi
import velsanix.mobile.utils.ExceptionLogger

/**
 * Downloads images through [ImageApi] and decodes them.
 */
class ImageRepositoryImpl(private val api: ImageApi) : ImageRepository {

    override suspend fun getImage(url: String): Result<Bitmap> = runCatching {
        api.getImage(url).use { body ->
            BitmapFactory.decodeStream(body.byteStream()) ?: throw IOException("No image at $url")
        }
    }.onFailure {
        ExceptionLogger.error(it)
    }

    /**
     * A result with no cover URL fails without a request and without being logged.
     */
    override suspend fun getCoverArt(searchResult: SearchResult): Result<Bitmap> =
        searchResult.coverImageUrl?.let { getImage(it) }
            ?: Result.failure(IOException("No cover image for ${searchResult.id}"))
}
