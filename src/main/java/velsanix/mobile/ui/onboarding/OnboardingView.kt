/*
 * Draws onboarding from view model state: a pager whose page only the view model changes, or a
 * loader once onboarding is finished. Clicks and the login result are passed back to the view
 * model, some calls together with a coroutine scope tied to this composable. Because isLoggedIn,
 * onboardingFinished and the pager state are read as state, changing them in the view model
 * recomposes the screen.
 */
package velsanix.mobile.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.onboarding.OnboardingViewModel

/**
 * The onboarding pages, moved by the view model only (no swiping): the welcome page, then
 * [OnboardingEnableLocServices]. Once onboarding is finished, the loader shows until Home opens.
 */
@Composable
fun OnboardingView(onboardingViewModel: OnboardingViewModel) {
    // rememberCoroutineScope gives a scope that is cancelled when OnboardingView leaves the
    // composition; it goes to userLoggedIn and onContinueAsGuestClick.
    val scope = rememberCoroutineScope()
    val isLoggedIn = onboardingViewModel.isLoggedIn

    // A login from the welcome page's sheet moves on to the next page.
    LaunchedEffect(isLoggedIn.value) {
        // The effect is keyed on the value, so it restarts only when the value changes, and it
        // acts only on true; if the user is already logged in at first composition, it acts then.
        if (isLoggedIn.value) onboardingViewModel.userLoggedIn(scope)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
    ) {
        // Reading .value here is what swaps the pager for the loader on recomposition once the
        // flag turns true.
        if (onboardingViewModel.onboardingFinished.value) {
            Box(Modifier.fillMaxSize().testTag("onboarding loader"), contentAlignment = Alignment.Center) {
                LibraryLoader()
            }
        } else {
            // userScrollEnabled = false blocks swipes, so the page changes only when the view
            // model moves pageState.
            HorizontalPager(
                state = onboardingViewModel.pageState,
                userScrollEnabled = false,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                when (page) {
                    // Page 0 is the welcome page; every other index shows the location page.
                    0 -> OnboardingWelcome(onboardingViewModel, page) {
                        onboardingViewModel.onContinueAsGuestClick(scope)
                    }
                    else -> OnboardingEnableLocServices(onboardingViewModel, page)
                }
            }
        }
    }
}

/**
 * The welcome page: logo, greeting, "Log in" and, where the library allows guests, "Continue as
 * guest".
 */
@Composable
private fun OnboardingWelcome(
    onboardingViewModel: OnboardingViewModel,
    page: Int,
    onContinueAsGuest: () -> Unit,
) {
    val appConfig = onboardingViewModel.appConfig
    // The tag is 1-based: page 0 gets "Onboarding Page 1 Container".
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 120.dp, bottom = 48.dp)
            .padding(horizontal = 24.dp)
            .testTag("Onboarding Page ${page + 1} Container"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // A null appLogo falls back to the bundled logo; the !! throws if that bitmap cannot be
        // loaded.
        Image(
            bitmap = onboardingViewModel.appLogo?.asImageBitmap()
                ?: LocalContext.getBitmap(R.drawable.application_logo)!!.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.width(181.dp).height(67.dp)
        )
        // The heading semantics let screen readers jump to the greeting as a heading.
        Text(
            text = stringResource(R.string.onboarding_step_welcome_primary),
            modifier = Modifier.padding(top = 40.dp).semantics { heading() },
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
        Text(
            text = stringResource(R.string.onboarding_step_welcome_secondary),
            modifier = Modifier.padding(top = 8.dp),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
        )
        // The weighted spacer takes all height left inside the 120 dp top and 48 dp bottom
        // padding, which pushes the buttons to the bottom.
        Spacer(Modifier.weight(1f))
        Button(
            text = stringResource(R.string.common_button_login),
            modifier = Modifier.fillMaxWidth().testTag("onboarding login"),
            style = ButtonStyle.FILLED,
            onClick = { onboardingViewModel.onLoginButtonClick() }
        )
        // appConfig is read on each composition, so the guest button shows or hides with the
        // config in force then.
        if (appConfig.allowGuestUsers) {
            Button(
                text = stringResource(R.string.onboarding_button_guest),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("onboarding guest"),
                style = ButtonStyle.OUTLINED,
                onClick = onContinueAsGuest
            )
        }
    }
}
