/*
 * Renders one checkout from CheckoutDetailViewModel state and sends every action back to that view
 * model. When the checkout is null, the Scaffold shows an error view and returns before building
 * the details. Two globally-positioned callbacks store the content column's top and the title's
 * bottom. Comparing the two decides whether the top bar shows the title. Confirmation, success and
 * failure dialogs are composed after the Scaffold in both cases, each shown by its own view model
 * flag.
 */
package velsanix.mobile.ui.account.checkouts.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.androidwrappers.toFormattedDate
import velsanix.mobile.ui.composables.BookCoverArt
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.viewmodel.account.CheckoutDetailViewModel
import velsanix.mobile.viewmodel.account.FailureState

/**
 * One checkout's details: cover, title, due date, file type and renewals left, with renew, and for
 * a digital checkout open and return. Once the title has scrolled out of view, the top bar shows
 * it in place of the screen's name.
 */
@Composable
fun CheckoutDetailsView(checkoutDetailViewModel: CheckoutDetailViewModel) {
    // Reading .value during composition makes the screen recompose when the checkout or the
    // updating flag changes.
    val checkout = checkoutDetailViewModel.checkout.value
    val screenLabel = stringResource(R.string.checkouts_detail_screen_label)
    val updating = checkoutDetailViewModel.isUpdating.value
    // The content column's top and the title's bottom, both in root coordinates.
    val columnTopInRoot = remember { mutableFloatStateOf(0f) }
    // Starting at Float.MAX_VALUE keeps titleScrolledAway false until the title is first measured.
    // For example, with the column top at 120 and the title bottom at 300, the bar shows the
    // screen label. Once scrolling moves the title bottom to 100, which is less than 120, the bar
    // shows the title.
    val titleBottomInRoot = remember { mutableFloatStateOf(Float.MAX_VALUE) }
    // Empty when there is no checkout, so the top bar never receives null.
    val title = checkout?.titleOrBib(LocalContext.current) ?: ""
    val titleScrolledAway = titleBottomInRoot.floatValue < columnTopInRoot.floatValue

    // The screen-label semantics apply only when a checkout is loaded; otherwise the empty
    // semantics object is used.
    Scaffold(
        modifier = Modifier
            .testTag("checkout details screen")
            .semantics(
                properties = if (checkout != null) CheckoutDetailsScreenLabel(screenLabel)
                else CheckoutDetailsEmptySemantics
            ),
        topBar = {
            ScreenBackTopBar(
                title = if (titleScrolledAway) title else screenLabel,
                modifier = Modifier.testTag("checkout details back"),
                navigationAction = CheckoutDetailsDismiss(checkoutDetailViewModel)
            )
        }
    ) { innerPadding ->
        if (checkout == null) {
            // No checkout: an error view with no button and a no-op click. return@Scaffold ends
            // only the content lambda, so the dialogs below are still composed.
            IssueView(
                primaryText = stringResource(R.string.checkout_detail_loading_error_primary),
                secondaryText = stringResource(R.string.checkout_detail_loading_error_secondary),
                buttonText = null,
                image = LocalContext.getBitmap(R.drawable.face_frown),
                tint = null,
                onClicked = { },
                testTag = "checkout details error"
            )
            return@Scaffold
        }
        // A non-null overdue flag from the checkout wins. When it is null, the due date is
        // compared with now. For example, a due date of yesterday gives true and switches the
        // label to the overdue string.
        val overdue = checkout.overdue ?: Instant.now().isAfter(checkout.dueDate)
        // onGloballyPositioned comes before verticalScrollWithGradient, so it reports the
        // viewport's fixed top. The title's callback sits inside the scrolled content and moves as
        // the user scrolls.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(colorResource(R.color.backgroundPrimary))
                .onGloballyPositioned(ColumnHeightMeasure(columnTopInRoot))
                .verticalScrollWithGradient(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A cover bitmap that has not loaded yet is passed on as null.
                BookCoverArt(
                    size = DpSize(100.dp, 150.dp),
                    coverArt = checkout.coverArt.bitmap.value?.asImageBitmap(),
                    hasShadow = true
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = title,
                        modifier = Modifier
                            .onGloballyPositioned(TextHeightMeasure(titleBottomInRoot))
                            .semantics(properties = ItemDescription(title))
                            .testTag("checkout details title"),
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif
                        )
                    )
                    Text(
                        text = checkout.authorOrBib,
                        style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 15.sp)
                    )
                }
            }

            HorizontalDivider(color = colorResource(R.color.utilityGray))
            CheckoutDetailRow(
                label = stringResource(
                    if (overdue) R.string.checkouts_details_label_overdue else R.string.checkouts_details_label_due_date
                ),
                value = checkout.dueDate.toFormattedDate(),
                testTag = "checkout details due date"
            )
            // Physical checkouts show their own format, and every digital one shows the generic
            // digital label.
            CheckoutDetailRow(
                label = stringResource(R.string.checkouts_details_label_file_type),
                value = if (checkout.isPhysical()) checkout.format
                else stringResource(R.string.checkouts_format_digital)
            )
            // A null renewalsRemaining gives a null value, and CheckoutDetailRow then draws
            // nothing.
            CheckoutDetailRow(
                label = stringResource(R.string.checkouts_details_label_remaining_renewals),
                value = checkout.renewalsRemaining?.toString(),
                testTag = "checkout details renewals"
            )
            // Shown only for digital checkouts with a non-null accessUrl. A tap hands that url to
            // DigitalContentAccess with the view model.
            checkout.accessUrl?.takeIf { !checkout.isPhysical() }?.let { url ->
                CheckoutDetailRow(
                    label = stringResource(R.string.checkouts_details_button_access),
                    value = url,
                    testTag = "checkout details access",
                    onClick = DigitalContentAccess(checkoutDetailViewModel, url)
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Disabled while an update runs or when canRenew is false. The return button is
                // added only when canReturn is true and is also disabled while updating.
                Button(
                    text = stringResource(R.string.checkouts_details_button_renew),
                    modifier = Modifier.testTag("checkout details renew"),
                    style = ButtonStyle.FILLED,
                    icon = ButtonIcon.FLIPBACKWARD,
                    enabled = !updating && checkoutDetailViewModel.canRenew(),
                    onClick = { checkoutDetailViewModel.onRenewClick() }
                )
                if (checkoutDetailViewModel.canReturn()) {
                    Button(
                        text = stringResource(R.string.checkouts_details_button_return),
                        modifier = Modifier.testTag("checkout details return"),
                        style = ButtonStyle.BORDERLESS,
                        enabled = !updating,
                        onClick = { checkoutDetailViewModel.onReturnClick() }
                    )
                }
            }
        }
    }

    // Placed outside the Scaffold so the dialogs overlay the whole screen, the error state
    // included.
    CheckoutDetailDialogs(checkoutDetailViewModel)
}

@Composable
private fun CheckoutDetailDialogs(checkoutDetailViewModel: CheckoutDetailViewModel) {
    // Cancel and a tap outside both call dismissConfirmation; only the positive button confirms.
    if (checkoutDetailViewModel.showRenewConfirmation.value) {
        Dialog(
            title = stringResource(R.string.checkouts_details_renewal_title),
            message = stringResource(R.string.checkouts_details_renewal_message),
            testTag = "checkout renew confirmation",
            positiveButtonText = stringResource(R.string.checkouts_details_renewal_button),
            negativeButtonText = stringResource(R.string.common_button_cancel),
            onPositiveButtonClick = { checkoutDetailViewModel.confirmRenew() },
            onNegativeButtonClick = { checkoutDetailViewModel.dismissConfirmation() },
            onDismissRequest = { checkoutDetailViewModel.dismissConfirmation() }
        )
    }
    if (checkoutDetailViewModel.showReturnConfirmation.value) {
        Dialog(
            title = stringResource(R.string.checkouts_details_return_header),
            message = stringResource(R.string.checkouts_details_return_message),
            testTag = "checkout return confirmation",
            positiveButtonText = stringResource(R.string.checkouts_details_return_button),
            negativeButtonText = stringResource(R.string.common_button_cancel),
            onPositiveButtonClick = { checkoutDetailViewModel.confirmReturn() },
            onNegativeButtonClick = { checkoutDetailViewModel.dismissConfirmation() },
            onDismissRequest = { checkoutDetailViewModel.dismissConfirmation() }
        )
    }
    if (checkoutDetailViewModel.showRenewSuccess.value) {
        Dialog(
            title = stringResource(R.string.checkouts_details_renewal_success_alert),
            message = stringResource(R.string.checkouts_details_renewal_success_alert_message),
            testTag = "checkout renew success",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { checkoutDetailViewModel.closeRenewSuccess() },
            onDismissRequest = { checkoutDetailViewModel.closeRenewSuccess() }
        )
    }
    // As an expression, this when must list every FailureState, so a new state needs its own
    // branch here. Hidden maps to null and shows no dialog.
    val failure = when (checkoutDetailViewModel.failureState.value) {
        FailureState.RenewError -> R.string.checkouts_details_renewal_failure_alert to
            R.string.checkouts_details_renewal_failure_alert_message
        FailureState.ReturnError -> R.string.checkouts_details_return_failure_alert to
            R.string.checkouts_details_return_failure_alert_message
        FailureState.GenericError -> R.string.checkouts_details_generic_failure_alert to
            R.string.checkouts_details_generic_failure_alert_message
        FailureState.Hidden -> null
    }
    // Destructures the title and message ids, and closeFailure runs on OK or on dismiss.
    failure?.let { (title, message) ->
        Dialog(
            title = stringResource(title),
            message = stringResource(message),
            testTag = "checkout failure alert",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { checkoutDetailViewModel.closeFailure() },
            onDismissRequest = { checkoutDetailViewModel.closeFailure() }
        )
    }
}

/**
 * A label with its value; a row with [onClick] is a button. Nothing is shown without a value.
 */
@Composable
private fun CheckoutDetailRow(
    label: String,
    value: String?,
    testTag: String? = null,
    onClick: (() -> Unit)? = null
) {
    // A null, empty or whitespace-only value draws nothing, so callers can pass optional fields
    // directly.
    if (value.isNullOrBlank()) return
    // The row is made clickable and gets its button semantics only when onClick is given; the
    // label also switches to the primary text colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics(
                mergeDescendants = true,
                properties = if (onClick != null) CheckoutDetailRowButtonRole else CheckoutDetailRowEmptySemantics
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = colorResource(if (onClick != null) R.color.textPrimary else R.color.textSecondary),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        // The result of FormattedText(value) is invoked here to emit the value below the label.
        FormattedText(value)()
    }
}
