/*
 * Picks one of three sheet bodies from the hold load state: success details when Loaded, a loader
 * while Loading, and the form for any other state. The failure dialog is drawn over whichever body
 * is showing. Each value starts from the LiveData's current value, falling back to a view model
 * default where one exists. The form writes the email and the auto checkout choice straight into
 * the view model. Submit, dismiss, manage holds and closing the alert are all view model calls,
 * and their results come back as new load states.
 */
package velsanix.mobile.ui.discover.hold

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.ui.account.holds.placehold.DetailRow
import velsanix.mobile.ui.account.holds.placehold.SheetBody
import velsanix.mobile.ui.account.holds.placehold.SheetHeader
import velsanix.mobile.ui.account.holds.placehold.SheetLoader
import velsanix.mobile.ui.account.holds.placehold.SheetMessage
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.discover.hold.PlaceDigitalHoldViewModel

/**
 * The digital hold sheet: the email to be told at, and automatic checkout where the title supports
 * it; then the placed hold's details. A failed hold shows an alert and keeps the form.
 */
@Composable
fun DigitalHoldSheet(placeDigitalHoldViewModel: PlaceDigitalHoldViewModel) {
    val viewModel = placeDigitalHoldViewModel
    // LiveEvent gives a new observer no earlier value, so the current one is the initial value.
    val searchResult by viewModel.searchResult.observeAsState(viewModel.searchResult.value)
    // Falls back to defaultHoldLoadingState when nothing has been emitted yet, so the when below
    // always has a state to branch on.
    val loadingState by viewModel.holdLoadingState
        .observeAsState(viewModel.holdLoadingState.value ?: viewModel.defaultHoldLoadingState)
    // Starts false, so the alert appears only after the view model emits true.
    val showFailureAlert by viewModel.showFailureRetryAlert.observeAsState(false)

    // A failure state falls to else and shows the form again. The form reads the email and switch
    // from the view model, so earlier entries reappear.
    when (loadingState) {
        is LoadState.Loaded -> SheetBody(testTag = "digital hold success") {
            SheetHeader(stringResource(R.string.place_hold_success_title)) { viewModel.onDismiss() }
            SheetMessage(stringResource(R.string.place_hold_success_message))
            SheetMessage(stringResource(R.string.place_hold_success_heading_details))
            // The title row is skipped when there is no search result or the result has no title.
            searchResult?.title?.let { DetailRow(stringResource(R.string.place_hold_success_label_title), it) }
            // This is the address as entered in the form, read from the same state the text field
            // edits.
            DetailRow(stringResource(R.string.place_hold_success_label_email), viewModel.email.value)
            Button(
                text = stringResource(R.string.place_hold_success_button_manage),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("digital hold manage"),
                style = ButtonStyle.FILLED,
                onClick = { viewModel.manageHoldsClick() }
            )
        }
        is LoadState.Loading -> SheetLoader()
        else -> DigitalHoldForm(viewModel, searchResult?.title)
    }

    // Placed after the when, so it overlays whichever body is shown. Both the OK button and a
    // dismiss request close it through the same call.
    if (showFailureAlert == true) {
        Dialog(
            title = stringResource(R.string.place_hold_failure_title),
            message = stringResource(R.string.place_hold_failure_message),
            testTag = "digital hold failure",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { viewModel.closeFailureRetryAlert() },
            onDismissRequest = { viewModel.closeFailureRetryAlert() }
        )
    }
}

@Composable
private fun DigitalHoldForm(viewModel: PlaceDigitalHoldViewModel, title: String?) {
    // Starts from the current value or the view model's default, so the submit button always has a
    // defined enabled state.
    val submitEnabled by viewModel.submitButtonEnabled
        .observeAsState(viewModel.submitButtonEnabled.value ?: viewModel.defaultSubmitButtonEnabled)
    // An empty message means no error. isError and the supporting text both test for emptiness, so
    // the red styling and the message always appear together.
    val emailError by viewModel.emailErrorMessage.observeAsState(viewModel.defaultEmailErrorMessage)
    // Starts from the current value, which may be null. The switch row stays hidden until true is
    // observed.
    val showAutoCheckout by viewModel.showAutoCheckoutSwitch.observeAsState(viewModel.showAutoCheckoutSwitch.value)
    // The brand color for the field border, the cursor and the switch track.
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor

    SheetBody(testTag = "digital hold form") {
        SheetHeader(stringResource(R.string.place_hold_screen_label)) { viewModel.onDismiss() }
        title?.let { DetailRow(stringResource(R.string.place_hold_success_label_title), it) }
        // The field keeps no text of its own. It shows whatever updateEmailString leaves in
        // viewModel.email, so a keystroke appears only once that state changes.
        OutlinedTextField(
            value = viewModel.email.value,
            onValueChange = { viewModel.updateEmailString(it) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("digital hold email"),
            label = { Text(stringResource(R.string.place_hold_form_prompt_email)) },
            isError = emailError.isNotEmpty(),
            supportingText = emailError.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brandColor, cursorColor = brandColor)
        )
        if (showAutoCheckout == true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.place_hold_form_autocheckout_label),
                        style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 16.sp)
                    )
                    Text(
                        text = stringResource(R.string.place_hold_form_autocheckout_message),
                        style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                    )
                }
                // Writes the view model's MutableState directly, with no view model method in
                // between.
                Switch(
                    checked = viewModel.autoCheckoutSelection.value,
                    onCheckedChange = { viewModel.autoCheckoutSelection.value = it },
                    modifier = Modifier.testTag("digital hold auto checkout"),
                    colors = SwitchDefaults.colors(checkedTrackColor = brandColor)
                )
            }
        }
        // Enabled follows submitButtonEnabled; the form itself does not check the email before
        // calling onSubmitClicked.
        Button(
            text = stringResource(R.string.place_hold_form_button_submit),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("digital hold submit"),
            style = ButtonStyle.FILLED,
            icon = ButtonIcon.SQUARECHECK,
            enabled = submitEnabled,
            onClick = { viewModel.onSubmitClicked() }
        )
    }
}
