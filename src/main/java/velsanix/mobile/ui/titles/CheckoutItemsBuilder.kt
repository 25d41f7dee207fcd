/*
 * Shows the user's checkouts as cover images in a lazy list. CheckoutItemsBuilder is a function
 * object applied to a LazyListScope: it trims the list to the configured maximum and emits one
 * CheckoutItem per remaining checkout, passing the shared TitlesViewModel along. Each CheckoutItem
 * draws a clickable 100 by 150 dp cover with semantics, then asks the view model whether to add an
 * overdue badge.
 */
package velsanix.mobile.ui.titles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.ui.composables.BookCoverArt
import velsanix.mobile.viewmodel.titles.TitlesViewModel

/**
 * Fills the titles lazy row with at most [maxDisplayedCheckouts] checkout covers,
 * marking overdue ones with a clock icon.
 */
internal class CheckoutItemsBuilder(
    private val checkouts: List<Checkout>,
    private val maxDisplayedCheckouts: Int,
    private val titlesViewModel: TitlesViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // take keeps list order and returns the whole list when the maximum exceeds its size, so 7
        // checkouts with a maximum of 5 show the first 5. A negative maximum makes take throw.
        val displayedCheckouts = this.checkouts.take(maxDisplayedCheckouts)
        // The local copy means the item lambda captures only the view model rather than the
        // builder instance.
        val titlesViewModel = this.titlesViewModel
        scope.items(displayedCheckouts) { checkout ->
            CheckoutItem(checkout, titlesViewModel)
        }
    }
}

/**
 * One checkout's cover in the titles row, with a clock badge when the checkout is overdue.
 */
@Composable
fun CheckoutItem(checkout: Checkout, titlesViewModel: TitlesViewModel) {
    // A null bitmap is passed on as a null cover to BookCoverArt.
    val coverImage = checkout.coverArt.bitmap.value
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
        content = {
            BookCoverArt(
                size = DpSize(100.dp, 150.dp),
                coverArt = coverImage?.asImageBitmap(),
                modifier = Modifier
                    .clickable(onClick = NavigateToCheckout(titlesViewModel, checkout))
                    .semantics(properties = CheckoutDescription(checkout))
            )

            if (titlesViewModel.isCheckoutOverdue(checkout)) {
                // Size is applied before background and padding, so the white icon is 16 dp inside
                // a 24 dp red circle. The offset pushes that circle 4 dp past the cover's
                // bottom-right corner. The test tag for a title "Dune" reads "Dune overdue icon".
                Icon(
                    painter = painterResource(id = R.drawable.clock),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(4.dp, 4.dp)
                        .size(24.dp)
                        .background(color = colorResource(id = R.color.danger), shape = CircleShape)
                        .padding(4.dp)
                        .testTag(checkout.title + " overdue icon"),
                    tint = Color.White
                )
            }
        }
    )
}
