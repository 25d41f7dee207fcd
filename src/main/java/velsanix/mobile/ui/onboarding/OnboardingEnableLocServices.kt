/*
 * Renders one onboarding page that asks the user to grant fine location permission, with the icon
 * tinted in the app's brand color. The permission state is created once per composition, and its
 * result callback tells the view model that the permission may have changed. The Continue button
 * hands that same permission state to the view model. The page index is used only in the
 * container's test tag.
 */
package velsanix.mobile.ui.onboarding

import android.Manifest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import velsanix.mobile.R
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.viewmodel.onboarding.OnboardingViewModel

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun OnboardingEnableLocServices(onboardingViewModel: OnboardingViewModel, page: Int) {
  val brandColor = onboardingViewModel.appConfig.brandColor
  // The lambda runs when the system permission dialog returns, not on first composition. It
  // ignores the granted flag and leaves the view model to re-check the permission itself.
  val permissionLauncher = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) {
      onboardingViewModel.onLocationPermissionChange()
  }

  // The tag adds 1 to the page index, so page 0 is tagged "Onboarding Page 1 Container".
  Column(
      modifier = Modifier
          .fillMaxSize()
          .padding(top = 196.dp, bottom = 48.dp)
          .padding(horizontal = 24.dp)
          .testTag("Onboarding Page ${page + 1} Container"),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Merging descendants makes screen readers treat the icon, title and subtitle as one node. The
    // polite live region announces that node when it changes, without cutting off speech already
    // in progress.
    Column(
      modifier = Modifier
          .semantics(mergeDescendants = true) {
              liveRegion = LiveRegionMode.Polite
          },
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // A null content description keeps this decorative icon out of the accessibility tree.
      Image(
        painter = painterResource(R.drawable.gps_icon),
        contentDescription = null,
        modifier = Modifier.size(64.dp),
        colorFilter = ColorFilter.tint(brandColor)
      )
      Text(
        text = stringResource(R.string.onboarding_step_location_primary),
        modifier = Modifier.padding(top = 24.dp).padding(horizontal = 8.dp).testTag("location services title"),
        style = TextStyle(
            color = colorResource(R.color.textPrimary),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
      )
      Text(
        text = stringResource(R.string.onboarding_step_location_secondary),
        modifier = Modifier.padding(top = 8.dp).padding(horizontal = 8.dp).testTag("location services subtitle"),
        style = TextStyle(
            color = colorResource(R.color.textPrimary),
            fontSize = 17.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
      )
    }
    // The weighted spacer takes all the leftover height, which pushes the button to the bottom,
    // just above the 48dp padding.
    Spacer(Modifier.weight(1f))
    // The button passes the permission state instead of requesting it here, so the view model
    // decides whether and when to launch the request.
    Button(
      text = stringResource(R.string.common_button_continue),
      style = ButtonStyle.FILLED,
      onClick = { onboardingViewModel.onLocationContinueClick(permissionLauncher) }
    )
  }
}
