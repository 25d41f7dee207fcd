/*
 * Renders the place-physical-hold sheet from PlacePhysicalHoldsViewModel. The loading state picks
 * the body: a loader, the success details, the failure message, or, in any other state, the form.
 * A temporary-error dialog and two choice sheets, for pickup location and for volume, are layered
 * over that body, each shown from its own LiveData. Every selection, submit and close action goes
 * back to the view model, which updates the LiveData that recomposes this view.
 */
package velsanix.mobile.ui.account.holds.placehold

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import velsanix.mobile.R
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.account.PlacePhysicalHoldsViewModel

/**
 * The physical hold sheet: the form (pickup location, volume when the title has volumes, call
 * number of a chosen copy), then the placed hold's details or the failure. Losing the connection
 * keeps the form and shows a temporary error.
 */
@Composable
fun PlaceHoldViewContainer(placePhysicalHoldsViewModel: PlacePhysicalHoldsViewModel) {
    val viewModel = placePhysicalHoldsViewModel
    // LiveEvent gives a new observer no earlier value, so the current one is the initial value.
    val loadingState by viewModel.loadingState.observeAsState(viewModel.loadingState.value ?: viewModel.defaultLoadingState)
    // With no initial value given, this stays null until the view model emits an error, so no
    // dialog shows at first.
    val temporaryError by viewModel.temporaryError.observeAsState()
    // Each sheet starts from the view model's default state until its LiveData emits.
    val pickupSheetState by viewModel.pickupLocationSheetState.observeAsState(viewModel.defaultPickupLocationSheetState)
    val volumesSheetState by viewModel.volumesSheetState.observeAsState(viewModel.defaultVolumesSheetState)

    // Loading, Loaded and Error are matched explicitly, and any other state shows the form. The
    // form stays on screen while a temporary error's dialog is up, because that error is kept
    // separate from loadingState.
    when (loadingState) {
        is LoadState.Loading -> SheetLoader()
        is LoadState.Loaded -> PlaceHoldSuccess(viewModel)
        is LoadState.Error -> PlaceHoldFailure(viewModel)
        else -> PlaceHoldForm(viewModel)
    }

    // The dialog is drawn over whichever body is showing. Its button and dismissal both call
    // onTemporaryErrorClosed.
    if (temporaryError != null) {
        Dialog(
            title = stringResource(R.string.place_hold_failure_title),
            message = stringResource(R.string.place_hold_failure_temporary_message),
            testTag = "place hold temporary error",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { viewModel.onTemporaryErrorClosed() },
            onDismissRequest = { viewModel.onTemporaryErrorClosed() }
        )
    }

    // Both choice sheets are built from the same ChoiceSheet. filterNotNull drops null entries
    // from the option list, and the current selection is passed in so the sheet can mark it.
    if (pickupSheetState != SheetStateEnum.CLOSED) {
        ChoiceSheet(
            title = stringResource(R.string.place_hold_form_prompt_choose_location),
            options = viewModel.pickupLocations.filterNotNull(),
            selected = viewModel.selectedPickupLocation.value,
            brandColor = viewModel.brandColor,
            sheetStateEnum = pickupSheetState,
            testTag = "pickup location sheet",
            onSelect = { viewModel.onPickupLocationSelected(it) },
            onDismiss = { viewModel.closePickupLocationSheet() },
            afterOpen = { viewModel.afterOpenPickupLocationSheet() },
            afterClose = { viewModel.afterClosePickupLocationSheet() }
        )
    }

    if (volumesSheetState != SheetStateEnum.CLOSED) {
        ChoiceSheet(
            title = stringResource(R.string.place_hold_form_prompt_choose_volume),
            options = viewModel.volumes.filterNotNull(),
            selected = viewModel.selectedVolume.value,
            brandColor = viewModel.brandColor,
            sheetStateEnum = volumesSheetState,
            testTag = "volume sheet",
            onSelect = { viewModel.onVolumeSelected(it) },
            onDismiss = { viewModel.closeVolumesSheet() },
            afterOpen = { viewModel.afterOpenVolumesSheet() },
            afterClose = { viewModel.afterCloseVolumesSheet() }
        )
    }
}

@Composable
private fun PlaceHoldForm(viewModel: PlacePhysicalHoldsViewModel) {
    // This follows the same pattern as loadingState: the current value, if any, seeds the state,
    // and the default is used only when there is none.
    val submitEnabled by viewModel.submitEnabled.observeAsState(viewModel.submitEnabled.value ?: viewModel.defaultSubmitEnabled)
    SheetBody(testTag = "place hold form") {
        SheetHeader(stringResource(R.string.place_hold_screen_label)) { viewModel.closePlaceHoldSheet() }
        // The title row appears only when both holdItem and its title are non-null.
        viewModel.holdItem?.title?.let {
            DetailRow(stringResource(R.string.place_hold_success_label_title), it)
        }
        // A blank selection shows the choose-location prompt as the value, so the row always has
        // text to tap.
        ChoiceRow(
            label = stringResource(R.string.place_hold_success_label_location),
            value = viewModel.selectedPickupLocation.value
                .ifBlank { stringResource(R.string.place_hold_form_prompt_choose_location) },
            testTag = "place hold pickup location",
            onClick = { viewModel.onSelectPickupLocation() }
        )
        // The volume row appears only when the view model reports volumes for this title.
        if (viewModel.showVolumes) {
            ChoiceRow(
                label = stringResource(R.string.place_hold_success_label_volume),
                value = viewModel.selectedVolume.value
                    .ifBlank { stringResource(R.string.place_hold_form_prompt_choose_volume) },
                testTag = "place hold volume",
                onClick = { viewModel.onSelectVolume() }
            )
        }
        // The call number row appears only when the view model has a non-null callNumber.
        viewModel.callNumber?.let {
            DetailRow(stringResource(R.string.place_hold_form_label_call_number), it)
        }
        Button(
            text = stringResource(R.string.place_hold_form_button_submit),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("place hold submit"),
            style = ButtonStyle.FILLED,
            icon = ButtonIcon.SQUARECHECK,
            enabled = submitEnabled,
            onClick = { viewModel.onSubmit() }
        )
    }
}

@Composable
private fun PlaceHoldSuccess(viewModel: PlacePhysicalHoldsViewModel) {
    SheetBody(testTag = "place hold success") {
        SheetHeader(stringResource(R.string.place_hold_success_title)) { viewModel.closePlaceHoldSheet() }
        SheetMessage(stringResource(R.string.place_hold_success_message))
        SheetMessage(stringResource(R.string.place_hold_success_heading_details))
        viewModel.holdItem?.title?.let {
            DetailRow(stringResource(R.string.place_hold_success_label_title), it)
        }
        DetailRow(stringResource(R.string.place_hold_success_label_location), viewModel.selectedPickupLocation.value)
        // In the success details, the volume row is shown only when a volume was actually chosen,
        // meaning the selection is not blank.
        if (viewModel.selectedVolume.value.isNotBlank()) {
            DetailRow(stringResource(R.string.place_hold_success_label_volume), viewModel.selectedVolume.value)
        }
        // The call number is shown only when it is non-null, as in the form.
        viewModel.callNumber?.let {
            DetailRow(stringResource(R.string.place_hold_success_label_call_number), it)
        }
        Button(
            text = stringResource(R.string.place_hold_success_button_manage),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("place hold manage"),
            style = ButtonStyle.FILLED,
            onClick = { viewModel.onManageHoldsSelected() }
        )
    }
}

@Composable
private fun PlaceHoldFailure(viewModel: PlacePhysicalHoldsViewModel) {
    SheetBody(testTag = "place hold failure") {
        SheetHeader(stringResource(R.string.place_hold_failure_title)) { viewModel.closePlaceHoldSheet() }
        SheetMessage(stringResource(R.string.place_hold_failure_message))
        // The return button closes the sheet, the same as the header's close action.
        Button(
            text = stringResource(R.string.place_hold_failure_button_return),
            modifier = Modifier.fillMaxWidth(),
            style = ButtonStyle.OUTLINED,
            icon = ButtonIcon.FLIPBACKWARD,
            onClick = { viewModel.closePlaceHoldSheet() }
        )
    }
}
