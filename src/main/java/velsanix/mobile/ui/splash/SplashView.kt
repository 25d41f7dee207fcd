/*
 * Shows the splash and asks the profile view model to load the stored logo. The logo arrives
 * through LiveData, so the bundled logo is drawn first and replaced when a stored one is posted.
 */
package velsanix.mobile.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.profile.ProfileViewModel

/**
 * The splash: the stored logo (or the bundled one), the greeting and the loader.
 */
@Composable
fun SplashView(profileViewModel: ProfileViewModel) {
    // observeAsState yields null until the LiveData holds a value, so the first frames use the
    // bundled logo.
    val applicationLogo by profileViewModel.applicationLogo.observeAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
            .padding(horizontal = 24.dp)
            .testTag("splash screen"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The !! throws if the bundled drawable cannot be turned into a bitmap.
        val logo = applicationLogo?.asImageBitmap()
            ?: LocalContext.getBitmap(R.drawable.application_logo)!!.asImageBitmap()
        Image(
            bitmap = logo,
            contentDescription = null,
            modifier = Modifier.width(181.dp).height(67.dp)
        )
        // libraryName fills the greeting's format argument.
        Text(
            text = stringResource(R.string.splash_greeting, profileViewModel.libraryName),
            modifier = Modifier.padding(vertical = 16.dp),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
        )
        LibraryLoader()
    }
    // Keyed on Unit, the effect starts once when SplashView enters the composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { profileViewModel.loadApplicationLogo() }
}
