package velsanix.mobile.network.image.repository

import android.graphics.Bitmap
import velsanix.mobile.model.search.SearchResult

/**
 * Images the server links to, such as covers.
 */
interface ImageRepository {
    suspend fun getImage(url: String): Result<Bitmap>

    /**
     * The cover a search result links to; a failure when it links to none.
     */
    suspend fun getCoverArt(searchResult: SearchResult): Result<Bitmap>
}
