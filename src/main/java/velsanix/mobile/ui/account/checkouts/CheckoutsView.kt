/*
 * Builds the checkouts screen: a scaffold whose back bar calls onDismiss, then a column with a
 * divider, an optional physical/digital switch and a body picked by the view model's load state.
 * All state lives in the view model: loadingState is LiveData observed as Compose state,
 * checkoutsToggle is read through delegation, and selectedIndexSegmentedControl is handed to
 * SegmentedControl as a state holder. While the toggle is on, each composition reads the selected
 * index and passes the matching choice back through showDigitalCheckouts. Loading shows a spinner,
 * Error shows a retry panel that calls getCheckouts, and any other state shows CheckoutItemsView.
 */
package velsanix.mobile.ui.account.checkouts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.account.SummaryItemToggle
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.ui.composables.SegmentedControl
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.account.CheckoutsViewModel

@Composable
fun CheckoutsView(checkoutsViewModel: CheckoutsViewModel) {
    // observeAsState with no initial value gives null until the LiveData emits, and null falls
    // through to the else branch below, so the item list shows before any load state arrives.
    val loadingState by checkoutsViewModel.loadingState.observeAsState()
    // List position is the index SegmentedControl reports, so this order must line up with the
    // SummaryItemToggle ids matched below.
    val segmentedControlList = listOf(
        stringResource(id = R.string.checkouts_button_physical_view),
        stringResource(id = R.string.checkouts_button_digital_view)
    )
    // Kept without `by` so SegmentedControl gets the state object itself, while reading .value
    // further down ties this composable to its changes.
    val selectedIndexSegmentedControl =
        checkoutsViewModel.selectedIndexSegmentedControl
    // When this is false, the switch is hidden and the physical/digital choice below is never
    // applied.
    val checkoutsToggle by checkoutsViewModel.checkoutsToggle

    Scaffold(
        modifier =
        Modifier.testTag("checkouts screen"),
        topBar = {
            ScreenBackTopBar(
                stringResource(id = R.string.checkouts_screen_label),
                Modifier.testTag("checkouts back")
            ) { checkoutsViewModel.onDismiss() }
        }
    ) { paddingValues ->
        val semanticDescription = stringResource(id = R.string.checkouts_screen_label)
        // Padding is applied before background, so the scaffold insets stay unpainted and the
        // content sits below the top bar.
        Column(
            modifier =
            Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundPrimary))
                .semantics {
                    description(
                        R.string.common_screen_label,
                        semanticDescription
                    )
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(
                thickness = 1.dp,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(id = R.color.utilityGray)
            )

            if (checkoutsToggle) {
                SegmentedControl(
                    itemList = segmentedControlList,
                    selectedIndex = selectedIndexSegmentedControl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = R.color.backgroundCard))
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                )
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    shadowElevation = 4.dp
                ) {
                }

                // Index 0 shows physical checkouts, index 1 digital ones
                when (selectedIndexSegmentedControl.value) {
                    // This runs on every composition that reaches it, not only on a tap; an index
                    // matching neither id calls nothing.
                    SummaryItemToggle.Physical.id -> checkoutsViewModel.showDigitalCheckouts(false)
                    SummaryItemToggle.Digital.id -> checkoutsViewModel.showDigitalCheckouts(true)
                }
            }

            // Loading and Error are matched by type, so their payloads do not affect the branch;
            // null and every other state use the list.
            when (loadingState) {
                is BaseViewModel.LoadState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .testTag("checkouts list loader"),
                        contentAlignment = Alignment.Center
                    ) {
                        LibraryLoader()
                    }
                }

                is BaseViewModel.LoadState.Error -> {
                    // The frown image comes through the local context helper before IssueView
                    // receives it as a bitmap.
                    val bitmap = LocalContext.getBitmap(R.drawable.face_frown)
                    IssueView(
                        primaryText = stringResource(R.string.checkouts_loading_error_primary),
                        secondaryText = stringResource(R.string.checkouts_loading_error_secondary),
                        buttonText = stringResource(R.string.common_button_refresh),
                        image = bitmap,
                        null,
                        onClicked = { checkoutsViewModel.getCheckouts() },
                        testTag = "checkouts error"
                    )
                }

                else -> {
                    // The trailing lambda forwards the clicked item (`it`) to
                    // onDigitalCheckoutClick unchanged.
                    CheckoutItemsView(checkoutsViewModel = checkoutsViewModel) {
                        checkoutsViewModel.onDigitalCheckoutClick(it)
                    }
                }
            }
        }
    }
}
