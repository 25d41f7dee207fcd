/*
 * Shows a modal bottom sheet where the user picks start and end dates to suspend a hold, then
 * saves the suspension or removes it. The date picker states live in this composable, but the view
 * model checks each selectable date and receives every change of selection. It also supplies the
 * seed dates and whether Save is enabled. Opening and closing run in a loop: the view model
 * publishes a sheet state, this composable animates the SheetState the caller passes in, and then
 * it calls the matching after-callback.
 */
package velsanix.mobile.ui.account.holds.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.livedata.observeAsState
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.DatePicker
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.utils.DatePickerValidator
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.account.HoldDetailViewModel

@Composable
fun SuspendHoldBottomSheet(
    holdDetailViewModel: HoldDetailViewModel,
    sheetState: SheetState
) {
    // With no initial value this is null until the LiveData emits, which is why the buttons
    // compare it with true.
    val saveButtonEnabled by holdDetailViewModel.suspendSaveButtonEnabled.observeAsState()
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // The view model's begin date seeds the picker only when the state is first remembered. Later
    // changes to that property do not move the selection.
    val startDatePickerState = rememberDatePickerState(
        initialSelectedDateMillis = holdDetailViewModel.suspensionInitBeginDate,
        selectableDates = DatePickerValidator({ holdDetailViewModel.startDateValidator(it) }),
        initialDisplayMode = DisplayMode.Picker
    )
    val endDatePickerState = rememberDatePickerState(
        initialSelectedDateMillis = holdDetailViewModel.suspensionInitEndDate,
        selectableDates = DatePickerValidator({
            // The lambda reads the start picker's selection each time a date is checked, so the
            // end dates on offer follow whatever start date is currently chosen.
            holdDetailViewModel.endDateValidator(
                it,
                startDatePickerState.selectedDateMillis
            )
        }),
        initialDisplayMode = DisplayMode.Picker
    )
    // The default makes this non-null, so the when below always sees an enum value.
    val suspendHoldSheetState by holdDetailViewModel.suspendHoldSheetState.observeAsState(
        holdDetailViewModel.defaultSuspendHoldSheetState
    )
    // This is passed to the start DatePicker as its trailing positional argument. The end picker
    // does not receive it.
    val usesSuspensionStartDate = holdDetailViewModel.usesSuspensionStartDate
    // This looks up AppPrefs in Koin's root scope on every recomposition. The brand colour is used
    // only for the Cancel text.
    val brandColor = GlobalContext.get().scopeRegistry.rootScope.get<AppPrefs>().appConfig.brandColor

    // A swipe or outside tap goes through closeSuspendSheet instead of hiding the sheet here, so
    // the view model stays the single source of the sheet state. An empty dragHandle removes the
    // handle.
    ModalBottomSheet(
        onDismissRequest = { holdDetailViewModel.closeSuspendSheet() },
        modifier = Modifier
            .height(screenHeight.dp)
            .testTag("suspend hold bottom sheet"),
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.backgroundPrimary),
        dragHandle = {},
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollWithGradient(rememberScrollState())
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The Box stacks the title row and the Cancel row on top of each other, both full
            // width. This keeps the title centred across the sheet whatever the width of Cancel.
            Box(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 11.dp, bottom = 11.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = R.string.holds_suspend_screen_label),
                        color = Color.Black,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ClickableText(
                        text = AnnotatedString(stringResource(id = R.string.common_button_cancel)),
                        modifier = Modifier.testTag("suspend hold cancel"),
                        style = TextStyle(
                            color = brandColor,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Normal
                        ),
                        onClick = {
                            holdDetailViewModel.closeSuspendSheet()
                        }
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
            )
            DatePicker(
                state = startDatePickerState,
                label = stringResource(id = R.string.holds_suspend_label_start_date),
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 24.dp),
                usesSuspensionStartDate
            )
            DatePicker(
                state = endDatePickerState,
                label = stringResource(id = R.string.holds_suspend_label_end_date),
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 24.dp)
            )
            Spacer(modifier = Modifier.weight(1f))
            // Both pickers' states are passed to the view model, which reads the chosen dates from
            // them.
            Button(
                text = stringResource(id = R.string.common_button_save),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = ButtonStyle.FILLED,
                enabled = saveButtonEnabled == true,
                onClick = {
                    holdDetailViewModel.suspensionSaveButtonClick(
                        startDatePickerState,
                        endDatePickerState
                    )
                }
            )
            // The remove button appears only when the view model allows it. It uses the same
            // enabled flag as Save, so it is disabled whenever Save is.
            if (holdDetailViewModel.showSuspensionRemoveButton()) {
                Button(
                    text = stringResource(id = R.string.holds_button_suspend_remove),
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(top = 16.dp),
                    icon = ButtonIcon.XCIRCLE,
                    enabled = saveButtonEnabled == true,
                    onClick = {
                        holdDetailViewModel.suspensionRemoveButtonClick()
                    }
                )
            }
        }
    }
    // This is keyed on both selected millis, so it runs once on first composition and again
    // whenever either picker's selection changes. The view model then gets a chance to update
    // Save's enabled state.
    LaunchedEffect(startDatePickerState.selectedDateMillis, endDatePickerState.selectedDateMillis) {
        holdDetailViewModel.suspensionDatesChanged(startDatePickerState, endDatePickerState)
    }
    // Drive the sheet's animation from the view model's state, then report back when done
    LaunchedEffect(suspendHoldSheetState) {
        // Any other state does nothing. Because expand and hide suspend until the animation ends,
        // each after-callback runs only once the sheet has settled. If the state changes
        // mid-animation, the effect restarts and the pending after-callback is cancelled.
        when (suspendHoldSheetState) {
            SheetStateEnum.OPENING -> {
                sheetState.expand()
                holdDetailViewModel.afterOpenSuspendSheet()
            }

            SheetStateEnum.CLOSING -> {
                sheetState.hide()
                holdDetailViewModel.afterCloseSuspendSheet()
            }

            else -> {}
        }
    }
}
