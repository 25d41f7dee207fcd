/*
 * Shows the user's holds from the view model's LiveData as a scrolling list, or an issue screen
 * when that data is missing or empty. A null value shows an error view whose button calls
 * getHolds. An empty list shows a prompt whose button calls navigateToDiscover. Otherwise each
 * hold becomes a BookResultCard followed by a divider. Per row, availability and status choose one
 * tint color that both the status icon and the status label use, and tapping a card hands the hold
 * to onViewClicked.
 */
package velsanix.mobile.ui.account.holds

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.ui.composables.BookResultCard
import velsanix.mobile.ui.composables.BookStatus
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.viewmodel.account.HoldsViewModel

@Composable
fun HoldItemsView(
    holdsViewModel: HoldsViewModel,
    onViewClicked: (AccountHold) -> Unit
) {

    // observeAsState starts from the LiveData's current value, so a holds list that has never been
    // set reads as null and lands in the error branch rather than a separate loading state.
    val holds = holdsViewModel.holds.observeAsState()

    // Null is treated as a failed load, and the refresh button asks the view model to fetch again;
    // a new emitted value recomposes this view.
    if (holds.value == null) {
        IssueView(
            primaryText = stringResource(R.string.holds_loading_error_primary),
            secondaryText = stringResource(R.string.holds_loading_error_secondary),
            buttonText = stringResource(R.string.common_button_refresh),
            image = LocalContext.getBitmap(R.drawable.face_frown),
            tint = null,
            onClicked = { holdsViewModel.getHolds() },
            testTag = "holds error"
        )
        // Each early return keeps exactly one of the error, empty and list views on screen.
        return
    }

    // An empty list means loading worked but nothing is held, so the button leads to discovery
    // instead of a refresh.
    if (holds.value?.isEmpty() == true) {
        IssueView(
            primaryText = stringResource(R.string.holds_message_no_holds),
            secondaryText = null,
            buttonText = stringResource(R.string.holds_button_discover),
            image = LocalContext.getBitmap(R.drawable.ic_no_results),
            tint = null,
            onClicked = { holdsViewModel.navigateToDiscover() },
            testTag = "holds empty"
        )
        return
    }

    LazyColumnGradient(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.backgroundPrimary))
        .testTag("holds list"),
        content = {

            itemsIndexed(holds.value ?: listOf()) { index, hold ->
                val color = if (hold.available == true) {
                    // Availability is checked before status, so a hold with available true is
                    // green whatever its status; a null available falls through to the status
                    // checks.
                    colorResource(id = R.color.success)
                } else if (hold.status == BookStatus.CANCELLED) {
                    colorResource(id = R.color.danger)
                } else {
                    // Every remaining case, for example PLACED or SUSPENDED with available not
                    // true, uses the normal text color.
                    colorResource(id = R.color.textPrimary)
                }

                // This when has no else branch, so a new BookStatus value has to be mapped here
                // before the code compiles; AVAILABLE, FULFILLED and BEING_HELD all share the held
                // icon.
                val statusDrawable = when (hold.status) {
                    BookStatus.AVAILABLE -> R.drawable.ic_book_status_held
                    BookStatus.SUSPENDED_AVAILABLE -> R.drawable.ic_book_status_suspend_available
                    BookStatus.IN_TRANSIT, BookStatus.TRANSIT -> R.drawable.ic_book_status_in_transit
                    BookStatus.PLACED -> R.drawable.ic_book_status_placed
                    BookStatus.SUSPENDED -> R.drawable.ic_book_status_suspended
                    BookStatus.CANCELLED -> R.drawable.ic_book_status_canceled
                    BookStatus.EXPIRED, BookStatus.EXPIRED_ONSHELF -> R.drawable.ic_book_status_expired
                    BookStatus.FULFILLED, BookStatus.BEING_HELD -> R.drawable.ic_book_status_held
                    BookStatus.UNKNOWN -> R.drawable.ic_book_status_unknown
                }

                val painter = painterResource(id = statusDrawable)

                // Physical holds show their own format as subtitle, while digital ones show a
                // fixed digital-format string; a null statusLabel renders as empty text.
                BookResultCard(
                    coverArt = hold.coverArt.bitmap,
                    title = hold.titleOrBib(LocalContext.current),
                    author = hold.getAuthorOrBib(),
                    buttonText = null,
                    onButtonClicked = null,
                    subtitle = if (hold.physical) hold.getFormat() else stringResource(id = R.string.holds_format_digital),
                    index = index,
                    modifier = Modifier.clickable {
                        // The whole card is the tap target and receives the full hold object, not
                        // its index.
                        onViewClicked(hold)
                    },
                    image = { contentScale, modifier -> Image(painter = painter, null, modifier = modifier, contentScale = contentScale, colorFilter = ColorFilter.tint(color)) },
                    subtitleView = { textStyle, modifier ->
                        Text(
                            text = hold.statusLabel ?: "",
                            modifier = modifier.semantics {
                                state(R.string.holds_detail_label_status)
                            },
                            style = textStyle.copy(color = color)
                        )
                    }
                )

                // A divider follows every card, including the last one.
                HorizontalDivider(modifier = Modifier.fillMaxWidth().width(2.dp), color = colorResource(id = R.color.utilityGray))
            }
        }
    )
}
