package velsanix.mobile.network.enrichedContent.repository

import android.graphics.Bitmap
import velsanix.mobile.model.search.SearchResult

/**
 * Covers looked up by a title's identifiers, title and author.
 */
interface EnrichedContentRepository {
    suspend fun getCoverArt(
        title: String?, author: String?, isbn: String?, size: String, upcNumber: String?, oclcNumber: String?
    ): Result<Bitmap>

    /**
     * The medium-size cover of a search result.
     */
    suspend fun getCoverArt(result: SearchResult): Result<Bitmap>
}
