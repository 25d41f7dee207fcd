package velsanix.mobile.model.account

import android.content.Context
import java.time.LocalDate
import velsanix.mobile.R
import velsanix.mobile.model.CoverArt
import velsanix.mobile.ui.composables.BookStatus

/**
 * One of the patron's holds, physical or digital. [key] names it to the server when it is
 * cancelled or suspended. [statusLabel] is the server's wording of [status]. A suspension runs
 * from [suspendBeginDate] (null: from now) to [suspendEndDate] (null: until lifted).
 */
class AccountHold(
    val key: String,
    val title: String,
    val author: String?,
    val isbn: String?,
    val upc: String?,
    val oclc: String?,
    val coverImageUrl: String?,
    val available: Boolean?,
    val status: BookStatus,
    val statusLabel: String?,
    val physical: Boolean,
    private val format: String?,
    val pickupLocation: String?,
    val placedDate: LocalDate?,
    val expirationDate: LocalDate?,
    val pickupByDate: LocalDate?,
    val queuePosition: Int?,
    val suspendBeginDate: LocalDate?,
    val suspendEndDate: LocalDate?
) {
    val coverArt = CoverArt()

    fun getFormat(): String = format ?: ""

    fun getAuthorOrBib(): String = author ?: ""

    /**
     * The title, or the generic fallback title when the record has none.
     */
    fun titleOrBib(context: Context): String =
        title.ifBlank { context.getString(R.string.common_title_fallback) }
}
