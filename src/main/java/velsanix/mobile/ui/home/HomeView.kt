/*
 * Builds the home screen from two view models: the logo comes from ProfileViewModel, while library
 * config, login state, patron details and the expired-session flag come from HomeViewModel. A
 * scrolling column shows the logo and greeting, then either the patron's name or a login card,
 * then the action and library cards, and an account summary only when logged in. The
 * expired-session dialog is drawn outside the column, so it is not part of the scrolled content. A
 * one-time effect requests the logo after the first composition.
 */
package velsanix.mobile.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.utils.screenGradient
import velsanix.mobile.viewmodel.home.HomeViewModel
import velsanix.mobile.viewmodel.profile.ProfileViewModel

@Composable
fun HomeView(profileViewModel: ProfileViewModel, homeViewModel: HomeViewModel) {
    // observeAsState yields null until the LiveData emits, which the fallback below relies on.
    val applicationLogo by profileViewModel.applicationLogo.observeAsState()
    val currentConfig = homeViewModel.appConfig
    // isLoggedIn and patronInfo are read through .value further down rather than delegated with
    // by.
    val isLoggedIn = homeViewModel.isLoggedIn
    val patronInfo = homeViewModel.patronInfo
    val openExpiredSessionSheet by homeViewModel.openExpiredSessionSheet.observeAsState()

    val screenTitle = stringResource(id = R.string.home_screen_label)
    // Modifiers listed after verticalScrollWithGradient apply to the scrolled content, so both
    // backgrounds and the padding move with it; the 289.dp gradient is painted over the primary
    // background colour.
    val modifier =
        Modifier
            .fillMaxSize()
            .verticalScrollWithGradient(rememberScrollState())
            .background(colorResource(id = R.color.backgroundPrimary))
            .background(screenGradient(289.dp))
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp)
            .testTag("home screen")
            .semantics { description(R.string.common_screen_label, screenTitle) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fall back to the bundled logo when none has been loaded
        val logo = applicationLogo?.asImageBitmap()
            ?: LocalContext.getBitmap(R.drawable.application_logo)!!.asImageBitmap()
        // A null contentDescription leaves the logo out of accessibility announcements.
        Image(
            bitmap = logo,
            contentDescription = null,
            Modifier
                .padding(top = 40.dp)
                .width(181.dp)
                .height(67.37804.dp)
        )
        // The greeting is formatted with the library name taken from the current config.
        val homeGreeting = stringResource(R.string.splash_greeting, currentConfig.libraryName)
        Text(
            text = homeGreeting,
            modifier = Modifier.padding(top = 14.dp),
            style =
            TextStyle(
                color = colorResource(id = R.color.textPrimary),
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        )

        if (isLoggedIn.value) {
            // A logged-in user whose patron info has not loaded yet gets an empty name line
            // instead of the login card.
            val displayedName = patronInfo.value?.displayName ?: ""
            Text(
                text = displayedName,
                modifier = Modifier.padding(top = 4.dp),
                style =
                TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center
                )
            )
        } else HomeLoginCard(homeViewModel)

        HomeActionCard(homeViewModel)

        HomeLibraryCard(homeViewModel)

        // The account summary closes the column and is shown only to logged-in users.
        if (isLoggedIn.value) HomeAccountSummaryCard(homeViewModel)
    }

    // Comparing with true treats a null, not yet emitted flag as closed; the dialog stays up until
    // closeExpiredSessionDialog changes the flag.
    if (openExpiredSessionSheet == true) {
        Dialog(
            stringResource(R.string.login_session_expired_alert_title),
            stringResource(R.string.login_session_expired_alert_message),
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { homeViewModel.closeExpiredSessionDialog() }
        )
    }

    // A Unit key makes this run once when HomeView enters composition, not on every recomposition;
    // the logo shows once the LiveData emits.
    LaunchedEffect(Unit) { profileViewModel.loadApplicationLogo() }
}
