/*
 * Renders the checkout sheet from the view model's checkoutLoadingState: a loader while loading, a
 * details view once loaded, a failure view on error, and the format and volume form in any other
 * state. The composables keep no state of their own. They re-read the view model's values on each
 * composition and pass every action back to it: selection, submit, return, access, manage and
 * dismiss. A temporary error read from LiveData is drawn as a dialog over whichever view is
 * current, and the view model is told when it closes.
 */
package velsanix.mobile.ui.discover.itemDetails

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.ui.account.holds.placehold.DetailRow
import velsanix.mobile.ui.account.holds.placehold.SheetBody
import velsanix.mobile.ui.account.holds.placehold.SheetHeader
import velsanix.mobile.ui.account.holds.placehold.SheetLoader
import velsanix.mobile.ui.account.holds.placehold.SheetMessage
import velsanix.mobile.ui.composables.BookCoverArt
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.discover.checkout.CheckoutViewModel

/**
 * The checkout sheet: choose the format (and the volume of a title made of parts) and check out;
 * then the checkout's details with the way to open the title, or the failure with the server's
 * message.
 */
@Composable
fun CheckoutSheet(checkoutViewModel: CheckoutViewModel) {
    val viewModel = checkoutViewModel
    // A null value means no dialog is shown; any non-null value shows the same fixed message,
    // whatever its contents.
    val temporaryError by viewModel.temporaryError.observeAsState()

    // Loading, Loaded and Error each get their own view, and every other state falls through to
    // the form. So the form is what shows before any checkout has been submitted.
    when (val state = viewModel.checkoutLoadingState.value) {
        is LoadState.Loading -> SheetLoader()
        is LoadState.Loaded -> CheckoutSuccess(viewModel)
        is LoadState.Error -> SheetBody(testTag = "checkout failure") {
            SheetHeader(stringResource(R.string.checkout_failure_title)) { viewModel.onDismiss() }
            // The error's message is shown as given, and the generic failure text is used only
            // when it is null.
            SheetMessage(state.message ?: stringResource(R.string.checkout_failure_message))
            // The return button leaves the outcome to the view model's onReturnClick; the sheet
            // itself does not switch back to the form.
            Button(
                text = stringResource(R.string.checkout_button_return),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("checkout return"),
                icon = ButtonIcon.FLIPBACKWARD,
                onClick = { viewModel.onReturnClick() }
            )
        }
        else -> CheckoutForm(viewModel)
    }

    // The dialog is drawn after the state view, so it sits on top of the loader, the form or a
    // result. Both confirming and dismissing it call the same close method, so either way clears
    // it the same way.
    if (temporaryError != null) {
        Dialog(
            title = stringResource(R.string.checkout_failure_title),
            message = stringResource(R.string.checkout_failure_temporary_message),
            testTag = "checkout temporary error",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { viewModel.onTemporaryErrorClosed() },
            onDismissRequest = { viewModel.onTemporaryErrorClosed() }
        )
    }
}

/**
 * Builds the form: the title when one is known, one radio list for formats and one for volumes,
 * then a submit button whose enabled state comes from the view model.
 */
@Composable
private fun CheckoutForm(viewModel: CheckoutViewModel) {
    // The brand colour is looked up through the global Koin context on every composition, so Koin
    // must be started with an AppPrefs definition before this sheet is shown.
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    SheetBody(testTag = "checkout form") {
        SheetHeader(stringResource(R.string.checkout_screen_label)) { viewModel.onDismiss() }
        // The title row appears only when both the search result and its title are non-null.
        viewModel.searchResult?.title?.let { DetailRow(stringResource(R.string.checkout_success_header_title), it) }

        SheetMessage(stringResource(R.string.checkout_header_format))
        // Shows the chosen format's name, or a prompt string while no format is selected.
        FormattedTextLine(
            viewModel.selectedFormat.value?.name ?: stringResource(R.string.checkout_field_format)
        )
        // A row is marked selected when its format equals the selected one by ==. Tapping a row
        // only reports the choice; the mark moves once the view model updates selectedFormat.
        viewModel.formats.value.forEach { format ->
            ChoiceOption(
                text = format.name,
                cover = null,
                selected = viewModel.selectedFormat.value == format,
                brandColor = brandColor,
                testTag = "checkout format ${format.name}",
                onClick = { viewModel.onFormatSelected(format) }
            )
        }

        // The volume section is drawn only when the view model has at least one volume. For an
        // empty list there is no header, no prompt and no rows.
        if (viewModel.volumes.value.isNotEmpty()) {
            SheetMessage(stringResource(R.string.checkout_header_volume))
            FormattedTextLine(
                viewModel.selectedVolume.value?.name ?: stringResource(R.string.checkout_field_volume)
            )
            // Covers are looked up by volume id, and a volume with no entry in volumeCovers gets a
            // row without an image.
            viewModel.volumes.value.forEach { volume ->
                ChoiceOption(
                    text = volume.name,
                    cover = viewModel.volumeCovers[volume.id],
                    selected = viewModel.selectedVolume.value == volume,
                    brandColor = brandColor,
                    testTag = "checkout volume ${volume.name}",
                    onClick = { viewModel.onVolumeSelected(volume) }
                )
            }
        }

        // Submit is enabled only when the view model's submitEnabled is true; the form adds no
        // rule of its own about which choices must be made.
        Button(
            text = stringResource(R.string.checkout_button_submit),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("checkout submit"),
            style = ButtonStyle.FILLED,
            icon = ButtonIcon.DOWNLOAD,
            enabled = viewModel.submitEnabled,
            onClick = { viewModel.onSubmit() }
        )
    }
}

/**
 * Draws one radio-style row. The whole row is the click target, and its semantics are merged into
 * one selectable item with the radio button role, so screen readers announce one choice rather
 * than a separate button and label.
 */
@Composable
private fun ChoiceOption(
    text: String,
    cover: Bitmap?,
    selected: Boolean,
    brandColor: Color,
    testTag: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics(mergeDescendants = true) {
                role = Role.RadioButton
                this.selected = selected
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With onClick null the radio button takes no clicks of its own and only shows the state;
        // taps go to the clickable Row.
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = brandColor)
        )
        // A cover is drawn only when a bitmap is given, at 32 by 48 dp. Format rows always pass
        // null, so only volume rows can show one.
        cover?.let {
            BookCoverArt(
                size = DpSize(32.dp, 48.dp),
                coverArt = it.asImageBitmap(),
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
        Text(
            text = text,
            modifier = Modifier.padding(start = 8.dp),
            style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 16.sp)
        )
    }
}

/**
 * Shows the result of a successful checkout: the details that are known, and buttons to open the
 * title or to go to the checkouts list.
 */
@Composable
private fun CheckoutSuccess(viewModel: CheckoutViewModel) {
    SheetBody(testTag = "checkout success") {
        SheetHeader(stringResource(R.string.checkout_success_title)) { viewModel.onDismiss() }
        SheetMessage(stringResource(R.string.checkout_success_message))
        Text(
            text = stringResource(R.string.checkout_success_header_details),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        viewModel.searchResult?.title?.let { DetailRow(stringResource(R.string.checkout_success_header_title), it) }
        // Each of the title, format and volume rows is left out when its value is null, so a
        // checkout with no selected volume shows no volume row.
        viewModel.selectedFormat.value?.name?.let { DetailRow(stringResource(R.string.checkout_success_header_format), it) }
        viewModel.selectedVolume.value?.name?.let { DetailRow(stringResource(R.string.checkout_success_header_volume), it) }
        Button(
            text = stringResource(R.string.checkout_button_access),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("checkout access"),
            style = ButtonStyle.FILLED,
            icon = ButtonIcon.DOWNLOAD,
            onClick = { viewModel.onAccessClick() }
        )
        // No style is given here, so this button uses Button's default style, unlike the filled
        // access button above it.
        Button(
            text = stringResource(R.string.checkout_button_manage),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("checkout manage"),
            onClick = { viewModel.onManageCheckoutsClick() }
        )
    }
}
