package velsanix.mobile.model.account

import android.content.Context
import java.time.Instant
import velsanix.mobile.R
import velsanix.mobile.model.CoverArt

/**
 * One item the patron has checked out, physical or digital. [key] names it to the server when it
 * is renewed or returned. [overdue] is the server's flag; without one, callers compare [dueDate]
 * with now. [accessUrl] opens a digital item's content.
 */
class Checkout(
    val key: String,
    val title: String,
    val author: String?,
    val isbn: String?,
    val upc: String?,
    val oclc: String?,
    val coverImageUrl: String?,
    val dueDate: Instant,
    val overdue: Boolean?,
    val format: String?,
    private val physical: Boolean,
    val renewalsRemaining: Int?,
    val accessUrl: String?
) {
    val coverArt = CoverArt()

    val authorOrBib: String
        get() = author ?: ""

    fun isPhysical(): Boolean = physical

    /**
     * The title, or the generic fallback title when the record has none.
     */
    fun titleOrBib(context: Context): String =
        title.ifBlank { context.getString(R.string.common_title_fallback) }
}
