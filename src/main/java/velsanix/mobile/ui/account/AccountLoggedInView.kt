/*
 * Renders the signed-in account screen as one vertically scrolling column. It shows a top bar
 * titled with the patron's display name, an optional barcode card, a middle section chosen by the
 * account summary load state, and the settings view at the bottom. The account summary LiveData is
 * observed as Compose state, so the fines banner recomposes when a new summary arrives. The
 * settings section sits outside the load-state branch, so it appears whatever that state is.
 */
package velsanix.mobile.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.livedata.observeAsState
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.ui.account.barcode.PatronBarcodeCard
import velsanix.mobile.ui.account.finesAndFees.FinesAndFeesBanner
import velsanix.mobile.ui.account.settings.SettingsView
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.composables.ScreenTopBar
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.utils.screenGradient
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.account.AccountViewModel
import velsanix.mobile.viewmodel.account.SettingsViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel

@Composable
fun AccountLoggedInView(
    patronConfigViewModel: PatronConfigViewModel,
    accountViewModel: AccountViewModel,
    settingsViewModel: SettingsViewModel,
) {
    val brandColor = patronConfigViewModel.appConfig.brandColor
    // observeAsState yields null until the LiveData first emits, which is why every read of the
    // summary below uses safe calls.
    val accountSummary = accountViewModel.accountSummary.observeAsState()
    // This is read as a plain value, not observed state, so it only changes what is shown when
    // this function recomposes for another reason.
    val showDigitalLibraryCard = accountViewModel.showDigitalLibraryCard

    val screenDescription = stringResource(R.string.profile_screen_label)

    val state = accountViewModel.summaryLoadState
    val patronInfo = settingsViewModel.patronInfo

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScrollWithGradient(rememberScrollState())
            .background(colorResource(R.color.backgroundPrimary))
            .testTag("account logged in view")
            .semantics {
                // Attaches the screen label to the semantics along with the common screen label
                // resource, giving accessibility services a name for the whole screen.
                description(R.string.common_screen_label, screenDescription)
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Falls back to an empty title while patron info has no value; the trailing lambda is
        // empty, so the top bar's action does nothing here.
        ScreenTopBar(patronInfo.value?.displayName ?: "") {
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(screenGradient(200.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The barcode card does not depend on the load state, so it also shows during loading
            // and after an error.
            if (showDigitalLibraryCard) {
                PatronBarcodeCard(accountViewModel)
            }
            // Any state other than the three handled ones falls to the empty else branch and draws
            // nothing between the card and the settings.
            when (state.value) {
                is BaseViewModel.LoadState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(top = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        LibraryLoader()
                    }
                }

                is BaseViewModel.LoadState.Loaded -> {
                    Column(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        FinesAndFeesBanner(
                            finesAndFees = accountSummary.value?.fees,
                            isFeesPaidFull = accountSummary.value?.fees?.fees == 0.0 || accountSummary.value?.fees?.fees == null,
                            onFinesAndFeesNavigate  =  {
                                accountViewModel.onFinesAndFeesClick()
                            }
                        )
                    }
                }

                is BaseViewModel.LoadState.Error -> {
                    // A null contentDescription means accessibility services announce nothing for
                    // this error icon.
                    Icon(
                        painter = painterResource(id = R.drawable.alert_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp)
                            .size(64.dp),
                        tint = colorResource(R.color.textPrimary)
                    )

                }

                else -> {}
            }

            // Placed after the when block, so the settings render below whichever load-state
            // section was chosen.
            SettingsView(settingsViewModel)
        }
    }
}
