/*
 * Renders the account holds screen from HoldsViewModel state: a top bar whose back action calls
 * onDismiss, an optional physical/digital segmented switcher, and a body picked by the view
 * model's load state. Data flows one way. The view model's LiveData load state, toggle and
 * selected-index holder are read during composition. User actions (back, segment choice, retry,
 * tapping a hold) are routed back into view model calls. While the toggle is on, the chosen
 * segment is passed to the view model through showDigitalHolds.
 */
package velsanix.mobile.ui.account.holds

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
import androidx.compose.ui.unit.dp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.account.SummaryItemToggle
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.ui.composables.SegmentedControl
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.account.HoldsViewModel

@Composable
fun HoldsView(holdsViewModel: HoldsViewModel) {
    // Collected from LiveData without an initial value, so it is null until the first emission;
    // null matches neither Loading nor Error and falls into the list branch below.
    val loadState by holdsViewModel.loadingState.observeAsState()
    // The selected index is compared with SummaryItemToggle ids below, so the order of these two
    // labels, physical first and digital second, must line up with those ids.
    val segmentedControlList = listOf(
        stringResource(R.string.holds_button_physical_view),
        stringResource(R.string.holds_button_digital_view)
    )
    // The same holder is handed to SegmentedControl, and its value is read below to decide between
    // physical and digital holds.
    val selectedIndexSegmentedControl = holdsViewModel.selectedIndexSegmentedControl
    // Its value is force-unwrapped during composition, so it must already hold a non-null Boolean
    // when this screen is composed.
    val holdsToggle = holdsViewModel.holdsToggle

    // The testTag values here and below give UI tests stable handles on the screen, back button,
    // loader and error view.
    Scaffold(
        modifier = Modifier.testTag("holds screen"),
        topBar = {
            ScreenBackTopBar(
                stringResource(R.string.holds_screen_label),
                modifier = Modifier.testTag("holds back"),
                navigationAction = { holdsViewModel.onDismiss() }
            )
        }
    ) { innerPadding ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundPrimary))
        ) {
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 1.dp,
                color = colorResource(id = R.color.utilityGray)
            )
            // Display the segmented controls if the 'physical' and 'digital' toggle is on
            if (holdsToggle.value!!) {
                SegmentedControl(
                    segmentedControlList,
                    selectedIndexSegmentedControl,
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

                // Handles the interaction with the segmented control items.
                if (selectedIndexSegmentedControl.value == SummaryItemToggle.Physical.id) {
                    // This branch runs during composition, so showDigitalHolds is called again on
                    // every recomposition while the toggle is on, not only when the user switches
                    // segments; an index matching neither id leaves the view model untouched.
                    holdsViewModel.showDigitalHolds(false)
                } else if (selectedIndexSegmentedControl.value == SummaryItemToggle.Digital.id) {
                    holdsViewModel.showDigitalHolds(true)
                }
            }

            // Only Loading and Error get dedicated views; any other state, including the initial
            // null, shows the holds list.
            when (loadState) {
                is BaseViewModel.LoadState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize().testTag("holds list loader"),
                        contentAlignment = Alignment.Center,
                    ) {
                        LibraryLoader()
                    }
                }
                is BaseViewModel.LoadState.Error -> {
                    // The refresh button calls getHolds to fetch the holds again.
                    IssueView(
                        primaryText =  stringResource(R.string.holds_loading_error_primary),
                        secondaryText = stringResource(R.string.holds_loading_error_secondary),
                        buttonText = stringResource(R.string.common_button_refresh),
                        image = LocalContext.getBitmap(R.drawable.alert_triangle),
                        null,
                        onClicked = { holdsViewModel.getHolds() },
                        testTag = "holds error",
                    )
                }
                else -> {
                    // A tapped hold is forwarded unchanged to onAccountHoldClick.
                    HoldItemsView(holdsViewModel, onViewClicked = { accountHold -> holdsViewModel.onAccountHoldClick(accountHold) })
                }
            }
        }
    }
}
