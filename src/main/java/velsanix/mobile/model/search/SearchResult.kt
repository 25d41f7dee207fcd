package velsanix.mobile.model.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import velsanix.mobile.model.CoverArt

/**
 * One catalogue title. A result list fills the summary fields; a lookup by document id fills
 * [additionalDetails] instead. A title with an [ercId] is digital. The cover and the summary are
 * Compose state that arrive after the title is shown, and are not serialised.
 */
@Serializable
data class SearchResult(
    val id: String? = null,
    val catalogingKey: String? = null,
    val ercId: String? = null,
    val title: String? = null,
    val author: String? = null,
    val pubdate: List<String>? = null,
    val format: String? = null,
    val edition: String? = null,
    val isbn: String? = null,
    val upc: String? = null,
    val oclc: String? = null,
    val coverImageUrl: String? = null,
    @Transient val additionalDetails: SearchAdditionalDetails = SearchAdditionalDetails(),
) {
    @Transient
    val coverArt: CoverArt = CoverArt()

    @Transient
    val summary: BookSummary = BookSummary()

    /** The cover image of a digital title, from its record. */
    val ercCoverImageUrl: String?
        get() = if (ercId != null) coverImageUrl else null

    /**
     * The title's summary (HTML), null until it has arrived.
     */
    class BookSummary {
        val summary: MutableState<String?> = mutableStateOf(null)
    }
}
