/*
 * Shows the library list screen in one of four states, chosen from two LiveData values on the view
 * model: an error screen with a refresh button, a centered loader, nothing for an empty list, or a
 * scrolling list of library cards. The load error flag is checked before the results, so the error
 * screen wins whenever it is set. On first composition the screen asks the view model to request
 * fine location permission, and the permission result is passed back to the view model.
 */
package velsanix.mobile.ui.library

import android.Manifest
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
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
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.library.LibraryViewModel

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun LibraryList(libraryViewModel: LibraryViewModel, patronConfigViewModel: PatronConfigViewModel) {
  // The callback receives whether the permission was granted and forwards that to the view model,
  // which can then react to the new permission state.
  val locationPermission =
      rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) {
        libraryViewModel.onPermissionChange(it)
      }

  // observeAsState without an initial value yields null until the LiveData first emits, and the
  // branches below treat that null as still loading.
  val libraryResults = libraryViewModel.libraryResults.observeAsState()
  val loadingError = libraryViewModel.errorLoadingLibraries.observeAsState()

  // Keying on Unit runs this once when the screen enters composition, not on every recomposition,
  // so the permission request is not repeated as the state changes.
  LaunchedEffect(Unit) { libraryViewModel.requestLocationPermission(locationPermission) }

  // Comparing with true treats a null flag, meaning not yet emitted, the same as false.
  if (loadingError.value == true) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(horizontal = 24.dp)
                .testTag("library list error"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Image(painter = painterResource(R.drawable.face_frown), contentDescription = null)
      Text(
          text = stringResource(id = R.string.library_results_error_primary),
          modifier = Modifier.padding(top = 16.dp),
          style =
              TextStyle(
                  colorResource(id = R.color.textPrimary),
                  fontSize = 22.sp,
                  fontWeight = FontWeight.Bold,
                  textAlign = TextAlign.Center),
      )
      Text(
          text = stringResource(id = R.string.library_results_error_secondary),
          modifier = Modifier.padding(top = 8.dp),
          style =
              TextStyle(
                  colorResource(id = R.color.textSecondary),
                  fontSize = 16.sp,
                  fontWeight = FontWeight.Normal,
                  textAlign = TextAlign.Center),
      )
      Button(
          text = stringResource(id = R.string.common_button_refresh),
          modifier =
              Modifier.padding(top = 24.dp)
                  .testTag("library error reload"),
          style = ButtonStyle.FILLED,
      ) {
        // The screen only leaves the error state once the view model updates errorLoadingLibraries
        // after this reload.
        libraryViewModel.getLocalLibraries()
      }
    }
  } else if (libraryResults.value == null) {
    // Reached only while results are still null, meaning nothing has been emitted yet.
    Box(Modifier.fillMaxSize().testTag("library list loader"), contentAlignment = Alignment.Center) {
      LibraryLoader()
    }
  } else if (libraryResults.value?.isEmpty() == true) {
    // Nothing is shown for an empty result list
  } else {
    LazyColumnGradient(
        modifier =
            Modifier.fillMaxSize()
                .background(colorResource(id = R.color.backgroundPrimary))
                .testTag("library list column")) {
          // The value is read again inside the lazy list scope, where the compiler cannot assume
          // it is non-null, so the empty list is only a fallback.
          val libraries = libraryResults.value ?: emptyList()
          // Each card hides distance and ignores its third, two-argument callback.
          items(libraries) { currentLibrary ->
            LibraryListCard(
                currentLibrary,
                patronConfigViewModel.appConfig.brandColor,
                showDistance = false,
                { libraryListCardFirstAction(libraryViewModel, currentLibrary) },
                { libraryListCardSecondAction(libraryViewModel, currentLibrary) },
                { _, _ -> },
            )
          }
        }
  }
}
