/*
 * Renders one hold from HoldDetailViewModel. When the hold is null, it shows only an error view.
 * Otherwise it shows a scrolling column with the cover and title block, detail rows that drop out
 * when their value is missing, and suspend and cancel buttons that the view model enables. Outside
 * the Scaffold, the suspend bottom sheet and three dialogs (cancel confirmation, success and
 * failure) are composed from view-model flags. Every button and dialog action calls back into the
 * view model, which owns the state that opens and closes them.
 */
package velsanix.mobile.ui.account.holds.details

import androidx.compose.foundation.background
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
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.composables.BookCoverArt
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.account.HoldDetailViewModel

/**
 * One hold's details: cover, title, status and dates, with suspend (or edit the suspension) and
 * cancel; the suspension is chosen in [SuspendHoldBottomSheet].
 */
@Composable
fun HoldDetailsView(holdDetailViewModel: HoldDetailViewModel) {
    // The hold is read at the start of each composition. A null hold takes the error branch below.
    val hold = holdDetailViewModel.hold.value
    val screenLabel = stringResource(R.string.holds_detail_screen_label)
    // observeAsState needs a starting value until the LiveData emits, so the view model's default
    // sheet state is used as that fallback.
    val suspendSheetState by holdDetailViewModel.suspendHoldSheetState.observeAsState(
        holdDetailViewModel.defaultSuspendHoldSheetState
    )
    // The sheet state is remembered here, outside the conditional sheet call, so it survives the
    // recompositions that open and close the sheet. skipPartiallyExpanded makes the sheet go
    // straight to fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // While an update is in progress, both action buttons are disabled.
    val updating = holdDetailViewModel.isUpdating.value

    Scaffold(
        modifier = Modifier
            .testTag("hold details screen")
            .semantics { description(R.string.common_screen_label, screenLabel) },
        topBar = {
            ScreenBackTopBar(
                title = screenLabel,
                modifier = Modifier.testTag("hold details back"),
                navigationAction = { holdDetailViewModel.onDismiss() }
            )
        }
    ) { innerPadding ->
        if (hold == null) {
            // The error view has no button and an empty click handler, so the only way out is the
            // top bar's back action.
            IssueView(
                primaryText = stringResource(R.string.holds_detail_loading_error_primary),
                secondaryText = stringResource(R.string.holds_detail_loading_error_secondary),
                buttonText = null,
                image = LocalContext.getBitmap(R.drawable.face_frown),
                tint = null,
                onClicked = { },
                testTag = "hold details error"
            )
            // This leaves only the Scaffold's content lambda. The sheet and dialog checks after
            // the Scaffold still run on this path.
            return@Scaffold
        }
        // The modifier order matters here. innerPadding keeps the content clear of the top bar,
        // the background fills the area behind it, and the 24dp padding sits inside the scroll, so
        // it scrolls with the content.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(colorResource(R.color.backgroundPrimary))
                .verticalScrollWithGradient(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The cover bitmap is nullable and is passed through as null when it has not
                // loaded.
                BookCoverArt(
                    size = DpSize(100.dp, 150.dp),
                    coverArt = hold.coverArt.bitmap.value?.asImageBitmap(),
                    hasShadow = true
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = hold.titleOrBib(LocalContext.current),
                        modifier = Modifier.testTag("hold details title"),
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif
                        )
                    )
                    Text(
                        text = hold.getAuthorOrBib(),
                        style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 15.sp)
                    )
                    // Physical holds show their format. Digital holds show a fixed digital label
                    // instead.
                    Text(
                        text = if (hold.physical) hold.getFormat() else stringResource(R.string.holds_format_digital),
                        style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                    )
                    // available is nullable, so the line appears only for a definite true. Both
                    // null and false hide it.
                    if (hold.available == true) {
                        Text(
                            text = stringResource(R.string.holds_detail_info_available),
                            style = TextStyle(
                                color = colorResource(R.color.success),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                }
            }

            HorizontalDivider(color = colorResource(R.color.utilityGray))
            // Each DetailRow hides itself when its value is null or blank, so missing fields leave
            // no empty label. For example, a hold without a queue position gets null from
            // queuePosition?.toString() and shows no position row.
            DetailRow(stringResource(R.string.holds_detail_label_status), hold.statusLabel)
            DetailRow(stringResource(R.string.holds_detail_label_pickup_location), hold.pickupLocation)
            DetailRow(stringResource(R.string.holds_detail_label_placed), hold.placedDate.formatted())
            DetailRow(stringResource(R.string.holds_detail_label_position), hold.queuePosition?.toString())
            DetailRow(stringResource(R.string.holds_detail_label_pickup_date), hold.pickupByDate.formatted())
            DetailRow(stringResource(R.string.holds_detail_label_expiration), hold.expirationDate.formatted())
            // A missing end date shows the indefinite text. A missing begin date is dropped by
            // listOfNotNull. With a begin date and no end, the value is "<begin> – <indefinite
            // text>". With no begin date, it is only the end part, with no dash.
            if (holdDetailViewModel.isSuspended()) {
                val end = hold.suspendEndDate.formatted()
                    ?: stringResource(R.string.holds_detail_value_suspension_indefinite)
                DetailRow(
                    stringResource(R.string.holds_detail_label_suspended_range),
                    listOfNotNull(hold.suspendBeginDate.formatted(), end).joinToString(" – ")
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // One button covers both cases: its label switches to the edit wording when the
                // hold is already suspended, and both cases open the same sheet.
                if (holdDetailViewModel.canSuspend()) {
                    Button(
                        text = stringResource(
                            if (holdDetailViewModel.isSuspended()) R.string.holds_button_suspend_edit
                            else R.string.holds_button_suspend
                        ),
                        modifier = Modifier.testTag("hold details suspend"),
                        style = ButtonStyle.FILLED,
                        icon = ButtonIcon.EDIT,
                        enabled = !updating,
                        onClick = { holdDetailViewModel.openSuspendSheet() }
                    )
                }
                // Cancelling first asks for confirmation through onCancelClick. The hold is
                // cancelled only in confirmCancel, from the dialog below.
                if (holdDetailViewModel.canCancel()) {
                    Button(
                        text = stringResource(R.string.holds_button_cancel),
                        modifier = Modifier.testTag("hold details cancel"),
                        style = ButtonStyle.BORDERLESS,
                        icon = ButtonIcon.XCIRCLE,
                        enabled = !updating,
                        onClick = { holdDetailViewModel.onCancelClick() }
                    )
                }
            }
        }
    }

    // The sheet is composed only while the view model's state is not CLOSED. Closing it therefore
    // means the view model moving that state to CLOSED.
    if (suspendSheetState != SheetStateEnum.CLOSED) {
        SuspendHoldBottomSheet(holdDetailViewModel, sheetState)
    }

    // Both the negative button and dismissing outside the dialog call dismissCancelConfirmation,
    // so either way clears the flag without cancelling.
    if (holdDetailViewModel.showCancelConfirmation.value) {
        Dialog(
            title = stringResource(R.string.holds_detail_cancel_confirmation_alert_title),
            message = stringResource(R.string.holds_detail_cancel_confirmation_alert_message),
            testTag = "hold cancel confirmation",
            positiveButtonText = stringResource(R.string.holds_detail_cancel_confirmation_alert_button_affirmative),
            negativeButtonText = stringResource(R.string.holds_detail_cancel_confirmation_alert_button_negative),
            onPositiveButtonClick = { holdDetailViewModel.confirmCancel() },
            onNegativeButtonClick = { holdDetailViewModel.dismissCancelConfirmation() },
            onDismissRequest = { holdDetailViewModel.dismissCancelConfirmation() }
        )
    }

    // The success dialog can be closed by its button or by dismissing it, and both call
    // closeSuccessAlert.
    if (holdDetailViewModel.showSuccessAlert.value) {
        Dialog(
            title = stringResource(R.string.holds_detail_success_alert_title),
            message = stringResource(R.string.holds_detail_success_alert_message),
            testTag = "hold success alert",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { holdDetailViewModel.closeSuccessAlert() },
            onDismissRequest = { holdDetailViewModel.closeSuccessAlert() }
        )
    }

    // The failure dialog closes the same two ways, through closeFailureAlert.
    if (holdDetailViewModel.showFailureAlert.value) {
        Dialog(
            title = stringResource(R.string.holds_detail_failure_alert_title),
            message = stringResource(R.string.holds_detail_failure_alert_message),
            testTag = "hold failure alert",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { holdDetailViewModel.closeFailureAlert() },
            onDismissRequest = { holdDetailViewModel.closeFailureAlert() }
        )
    }
}

/**
 * A label and its value; nothing is shown when the value is missing.
 */
@Composable
private fun DetailRow(label: String, value: String?) {
    // isNullOrBlank covers both null and whitespace-only values. After this check, value is
    // smart-cast to a non-null String for the Text below.
    if (value.isNullOrBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            style = TextStyle(
                color = colorResource(R.color.textSecondary),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        Text(
            text = value,
            style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 15.sp)
        )
    }
}

/**
 * A null date stays null, so DetailRow hides the row. Any other date is formatted in the localized
 * MEDIUM style of the default locale.
 */
private fun LocalDate?.formatted(): String? =
    this?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
