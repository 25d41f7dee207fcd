/*
 * Lazy row content that shows only the first holds, up to a cap, each as a HoldItem.
 */
package velsanix.mobile.ui.titles

import androidx.compose.foundation.lazy.LazyListScope
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.viewmodel.titles.TitlesViewModel

/**
 * Fills the holds row with at most [maxDisplayedHolds] holds.
 */
class HoldsRowItems(
    private val holds: List<AccountHold>,
    private val maxDisplayedHolds: Int,
    private val titlesViewModel: TitlesViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyRow: LazyListScope
    ) {
        // With five holds and a cap of three, only the first three are shown. A cap above the size
        // shows all holds, and a negative cap makes take throw.
        val displayedHolds = holds.take(maxDisplayedHolds)
        lazyRow.items(
            count = displayedHolds.size,
            itemContent = { index -> HoldItem(displayedHolds[index], titlesViewModel) },
            key = null,
            contentType = ContentTypeOf(NullContentType, displayedHolds),
        )
    }
}
