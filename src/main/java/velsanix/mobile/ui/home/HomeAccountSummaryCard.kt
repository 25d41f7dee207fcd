/*
 * Shows the home screen's account summary card: a heading above a card whose content depends on
 * the load state of the account summary in HomeViewModel. That content is a loader, the summary
 * items or an error icon. The summary value comes from a LiveData observed as Compose state, while
 * the load state comes from a separate map, so both must be set before the items appear. A
 * LaunchedEffect keyed on the login state asks the view model to fetch the summary on first
 * composition and again each time that state changes.
 */
package velsanix.mobile.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import velsanix.mobile.R
import velsanix.mobile.ui.account.AccountSummaryItems
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.home.HomeViewModel

@Composable
fun HomeAccountSummaryCard(
    homeViewModel: HomeViewModel,
) {
    // observeAsState yields null until the LiveData holds a value, which is why the Loaded branch
    // below checks for null before rendering.
    val accountSummary by homeViewModel.accountSummary.observeAsState()
    // Read through a Compose State delegate, so a change in login state recomposes this card and
    // restarts the effect keyed on it at the end.
    val loggedIn by homeViewModel.isLoggedIn
    // Maps each home resource to its LoadState; only the AccountSummary entry is read here.
    val loadingResources = homeViewModel.loadingResources

    Column(
        modifier = Modifier.padding(top = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = R.string.component_account_summary_heading),
                style = TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
        }
        Surface(
            modifier = Modifier.padding(top = 16.dp),
            shape = RoundedCornerShape(10.dp),
            color = colorResource(id = R.color.backgroundCard),
            shadowElevation = 4.dp
        ) {
            // A missing entry (null) or any LoadState subtype other than the three handled falls
            // through to the empty else branch, leaving the card surface with no content.
            when (loadingResources[HomeViewModel.HomeResources.AccountSummary]) {
                is BaseViewModel.LoadState.Loading -> {
                    // The 50 dp vertical padding keeps the card tall while the loader shows; the
                    // test tag lets UI tests find it.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 50.dp)
                            .testTag("home account summary loader")
                    ) {
                        LibraryLoader()
                    }
                }

                is BaseViewModel.LoadState.Loaded -> {
                    // Only render once the summary value itself is available
                    accountSummary?.apply {
                        // Each tap callback is a method reference on the view model, so navigation
                        // for checkouts, fines and fees, and holds is decided there rather than in
                        // this composable.
                        AccountSummaryItems(
                            accountSummary = this,
                            onNavigateToLoans = homeViewModel::onAccountSummaryCheckoutsClick,
                            onNavigateToFinesAndFees = homeViewModel::onAccountSummaryFinesAndFeesClick,
                            onNavigateToHolds = homeViewModel::onAccountSummaryHoldsClick,
                            Modifier.testTag("home account summary card"),
                            paddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                        )
                    }
                }

                is BaseViewModel.LoadState.Error -> {
                    // contentDescription is null, so accessibility services get no spoken label
                    // for this error state.
                    Icon(
                        painter = painterResource(R.drawable.alert_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp)
                            .size(64.dp)
                            .testTag("home account summary error"),
                        tint = colorResource(R.color.textPrimary)
                    )
                }
                else -> {}
            }
        }
    }

    // Runs on first composition and relaunches whenever loggedIn changes, cancelling any running
    // coroutine. Logging in or out therefore re-fetches the summary, while recompositions with the
    // same value do not.
    LaunchedEffect(loggedIn) {
        homeViewModel.fetchAccountSummary()
    }
}
