/*
 * Shows the account's checkouts as an error view, an empty-state view or a scrolling list of
 * cards, depending on the view model's checkouts LiveData. The composable observes that LiveData
 * as Compose state, so each value the view model posts recomposes this tree and may switch
 * branches. A null value is shown as a loading error whose button asks getCheckouts to reload, and
 * an empty list offers a button that navigates to discover. For each row it derives an overdue
 * flag, then a tint, icon and label from it, and passes them to BookResultCard as image and
 * subtitle slots. Taps are returned to the caller through onViewClicked.
 */
package velsanix.mobile.ui.account.checkouts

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.androidwrappers.toFormattedDate
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.ui.composables.BookResultCard
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.viewmodel.account.CheckoutsViewModel

/**
 * Holds no state of its own beyond the observed LiveData; the caller supplies the view model and a
 * callback that receives the tapped Checkout.
 */
@Composable
fun CheckoutItemsView(
        checkoutsViewModel: CheckoutsViewModel,
        onViewClicked: (Checkout) -> Unit
) {
        // observeAsState starts from the LiveData's current value, so a LiveData that has not been
        // set yet reads as null and lands in the error branch below.
        val checkouts by checkoutsViewModel.checkouts.observeAsState()

        when {
                // Null is treated as a failed load; the refresh button calls getCheckouts, and the
                // list replaces this view once a value is posted.
                checkouts == null -> {
                        IssueView(stringResource(R.string.checkouts_loading_error_primary),
                                stringResource(R.string.checkouts_loading_error_secondary),
                                stringResource(R.string.common_button_refresh),
                                LocalContext.getBitmap(R.drawable.face_frown),
                                null,
                                { checkoutsViewModel.getCheckouts() },
                                "checkouts error"
                        )
                }

                // The safe call with == true keeps this test false for null; an empty list shows
                // no secondary text.
                checkouts?.isEmpty() == true -> {
                        IssueView(stringResource(R.string.checkouts_message_no_checkouts),
                                null,
                                stringResource(R.string.checkouts_button_discover),
                                LocalContext.getBitmap(R.drawable.ic_no_results),
                                null,
                                { checkoutsViewModel.navigateToDiscover() },
                                "checkouts empty"
                        )
                }

                else -> {
                        LazyColumnGradient(
                                modifier = Modifier.fillMaxSize()
                                        .background(colorResource(R.color.backgroundPrimary))
                                        .testTag("checkout list"),
                        ) {
                                // The elvis fallback only satisfies the nullable type, since this
                                // branch runs only for a non-null, non-empty list; the row index
                                // is passed through to the card.
                                itemsIndexed(checkouts ?: emptyList()) { index, checkout ->
                                        val visualIndicatorLabel: String
                                        // These vals have no initial value; each branch of the
                                        // when below assigns all three exactly once, and the image
                                        // and subtitle lambdas capture them.
                                        val visualIndicatorIcon: Painter
                                        val indicatorColor: Color

                                        // A non-null overdue flag on the checkout is used as is;
                                        // only when it is null is it computed by comparing the
                                        // current instant with dueDate, so a due date one second
                                        // in the past gives true. The time is read during
                                        // composition, so the result changes only when this row
                                        // recomposes.
                                        val overdue =
                                                checkout.overdue ?: Instant.now()
                                                        .isAfter(checkout.dueDate)
                                        when {
                                                // Overdue rows share one tint for the icon and the
                                                // date text, using the danger color, the
                                                // calendar_minus icon and the overdue label.
                                                overdue -> {
                                                        indicatorColor =
                                                                colorResource(R.color.danger)
                                                        visualIndicatorIcon =
                                                                painterResource(R.drawable.calendar_minus)
                                                        visualIndicatorLabel =
                                                                stringResource(R.string.checkouts_details_label_overdue)
                                                }

                                                else -> {
                                                        indicatorColor =
                                                                colorResource(R.color.textPrimary)
                                                        visualIndicatorIcon =
                                                                painterResource(R.drawable.calendar)
                                                        visualIndicatorLabel =
                                                                stringResource(R.string.checkouts_details_label_due_date)
                                                }
                                        }

                                        // Only a physical checkout with a non-null format shows
                                        // that format; every other case, including a physical item
                                        // with no format, shows the digital string.
                                        val format = when {
                                                checkout.format != null && checkout.isPhysical() -> checkout.format
                                                else -> stringResource(R.string.checkouts_format_digital)
                                        }

                                        // The clickable modifier makes the whole card report the
                                        // checkout; the card places the two slot lambdas with its
                                        // own contentScale, style and modifier.
                                        BookResultCard(
                                                coverArt = checkout.coverArt.bitmap,
                                                title = checkout.titleOrBib(LocalContext.current),
                                                author = checkout.authorOrBib,
                                                subtitle = format,
                                                index = index,
                                                modifier = Modifier.clickable { onViewClicked(checkout) },
                                                image = { contentScale, modifier ->
                                                        Image(
                                                                modifier = modifier,
                                                                painter = visualIndicatorIcon,
                                                                contentDescription = null,
                                                                colorFilter = ColorFilter.tint(
                                                                        indicatorColor
                                                                ),
                                                                contentScale = contentScale
                                                        )
                                                },
                                                subtitleView = { style, modifier ->
                                                        Text(
                                                                modifier = modifier.semantics {
                                                                        // The label goes in through the semantics block
                                                                        // because the icon passes a null contentDescription
                                                                        // and the visible text holds only the formatted due
                                                                        // date.
                                                                        state(visualIndicatorLabel)
                                                                },
                                                                text = checkout.dueDate.toFormattedDate(),
                                                                style = style.copy(color = indicatorColor),
                                                        )

                                                }
                                        )
                                        // A divider follows every card, the last one included.
                                        HorizontalDivider(
                                                modifier = Modifier.fillMaxWidth()
                                                        .width(2.dp),
                                                color = colorResource(R.color.utilityGray)
                                        )
                                }
                        }
                }
        }
}
