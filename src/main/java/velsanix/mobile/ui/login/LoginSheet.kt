/*
 * Renders the login bottom sheet as a column three quarters of the screen height tall, with a
 * title row, an optional close button and the shared LoginView below. Two biometric dialogs sit
 * beside the column, and each is shown while its LiveData from the biometrics view model is true.
 * Before that LiveData first emits, the view model's default value decides. Every button and
 * dismiss callback only calls a view-model method, so a dialog disappears only once that method
 * changes the observed value. Guest access from the patron config decides whether the sheet offers
 * a close button.
 */
package velsanix.mobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getString
import velsanix.mobile.ui.composables.CloseButton
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.login.LoginViewModel

@Composable
fun LoginSheet(
    barcodeScannerViewModel: BarcodeScannerViewModel,
    loginViewModel: LoginViewModel,
    biometricsViewModel: BiometricsViewModel,
    patronConfigViewModel: PatronConfigViewModel
) {
    // screenHeightDp is an Int in dp, so an 800dp screen gives 600F here, which is turned back
    // into dp for the column height.
    val frameHeight = LocalConfiguration.current.screenHeightDp * 0.75F
    // When this is false the header row renders no close button.
    val allowGuestUsers =
        patronConfigViewModel.appConfig.allowGuestUsers
    // observeAsState uses the view model's default until the LiveData emits, and each later
    // emission recomposes this function to show or hide the register dialog.
    val showBiometricsDialog =
        biometricsViewModel.requestFingerprintRegistration.observeAsState(biometricsViewModel.defaultShowRegisterFingerprint)
    // This follows the same pattern for the sign-in confirmation dialog, starting from its own
    // default.
    val biometricsSigninRequest =
        biometricsViewModel.showFingerprintRequest.observeAsState(biometricsViewModel.defaultShowFingerprintRequest)
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the semantics lambda below.
    val loginSheetLabel = stringResource(id = R.string.login_screen_label)

    Column(
        modifier = Modifier
            .height(frameHeight.dp)
            .testTag("login bottom sheet")
            .semantics(mergeDescendants = false) { description(R.string.common_screen_label, loginSheetLabel) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .semantics(mergeDescendants = false) {
                        // Marking the title as a heading lets screen readers jump to it when
                        // navigating by headings.
                        heading()
                        role = Role.Button
                    },
                text = stringResource(id = R.string.login_screen_label),
                style = TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 25.sp
                ),
            )
            // The weighted spacer takes all leftover width, which pushes the close button to the
            // far end of the row.
            Spacer(modifier = Modifier.weight(1F))

            if(allowGuestUsers) {
                // Closing goes through the login view model, so this sheet does not hide itself.
                CloseButton(
                    modifier = Modifier
                        .testTag("button login sheet close")
                        .padding(end = 16.dp),
                    onClick = {
                        loginViewModel.closeLoginSheet()
                    },
                )
            }
        }

        // LoginView receives the same four view model instances, so its actions share state with
        // the dialogs below.
        LoginView(
            barcodeScannerViewModel = barcodeScannerViewModel,
            loginViewModel = loginViewModel,
            biometricsViewModel = biometricsViewModel,
            patronConfigViewModel = patronConfigViewModel
        )
    }

    // The register prompt sends the user to registration on confirm, while skipping and dismissing
    // both call the same deny method.
    if(showBiometricsDialog.value) {
        val title = stringResource(id = R.string.biometric_register_fingerprint_alert_title)
        // The app name is substituted into the subtitle's format string.
        val subtitle = String.format(stringResource(id = R.string.biometric_register_fingerprint_alert_subtitle), stringResource(id = R.string.app_name))

        Dialog(
            title = title,
            message = subtitle,
            testTag = "Biometrics Not Found Dialog",
            positiveButtonText = LocalContext.getString(R.string.biometric_register_fingerprint_alert_button_settings),
            negativeButtonText = LocalContext.getString(R.string.biometric_register_fingerprint_alert_button_skip),
            onPositiveButtonClick = { biometricsViewModel.navigateToBiometricsRegistration() },
            onNegativeButtonClick = { biometricsViewModel.denyRegisterBiometricsOnDevice() },
            onDismissRequest = { biometricsViewModel.denyRegisterBiometricsOnDevice() }
        )
    }

    // Confirming calls validateBiometricsRegistration, while declining or dismissing turns
    // biometric sign-in off, so tapping outside counts as a refusal.
    if(biometricsSigninRequest.value) {
        // Here the app name is formatted into the title rather than the message.
        val title = String.format(stringResource(id = R.string.biometric_confirmation_alert_title), stringResource(id = R.string.app_name))
        val subtitle = stringResource(id = R.string.login_message_biometrics_reason)

        Dialog(
            title = title,
            message = subtitle,
            testTag = "Biometrics Login Request Dialog",
            positiveButtonText = stringResource(id = R.string.biometric_confirmation_alert_button_affirmative),
            negativeButtonText = stringResource(id = R.string.biometric_confirmation_alert_button_negative),
            onPositiveButtonClick = { biometricsViewModel.validateBiometricsRegistration() },
            onNegativeButtonClick = { biometricsViewModel.disableBiometricsSignin() },
            onDismissRequest = { biometricsViewModel.disableBiometricsSignin() }
        )
    }
}
