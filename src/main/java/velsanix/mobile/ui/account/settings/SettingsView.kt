/*
 * Builds the account settings screen as one Compose function driven entirely by a
 * SettingsViewModel. Four LiveData streams are observed as state, while the flags showResetPin,
 * showPrivacyPolicy and showDeleteButton are read directly and decide which optional rows and
 * buttons appear. Taps never change state here; they call view-model methods, and the view-model
 * answers by updating its LiveData, which recomposes the screen. Setting
 * requestFingerprintRegistration or logoutFailed to true opens the matching dialog, and each
 * dialog's callbacks ask the view-model to clear that flag. Both dialogs are emitted after the
 * main Column, so they are not laid out inside it.
 */
package velsanix.mobile.ui.account.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getString
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Dialog
import velsanix.mobile.viewmodel.account.SettingsViewModel

/**
 * Takes no local state of its own, so everything shown, including the switch position and whether
 * a dialog is open, is whatever the view-model last published.
 */
@Composable
fun SettingsView(settingsViewModel: SettingsViewModel) {
    // No initial value is given, so this is null until the LiveData first emits, and the
    // biometrics section stays hidden until then because the check below requires exactly true.
    val isBiometricsSupported by settingsViewModel.isBiometricsSupported.observeAsState()
    // Seeded with the view-model's default so the value is a non-null Boolean from the first
    // frame, which lets the switch and the negation in the row's click handler use it without null
    // handling.
    val isBiometricsActive by settingsViewModel.isBiometricsActive.observeAsState(settingsViewModel.defaultIsBiometricsActive)
    // Nullable like logoutFailed below; only an explicit true shows the dialog, so null and false
    // both mean closed.
    val requestFingerprintRegistration by settingsViewModel.requestFingerprintRegistration.observeAsState()
    val logoutFailed by settingsViewModel.logoutFailed.observeAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // profile section
        Text(
            text = stringResource(R.string.settings_heading_profile),
            modifier = Modifier.padding(top = 16.dp),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )

        // Thin separator under the profile heading, matching the one under the policies heading
        // further down.
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            thickness = 1.dp,
            color = colorResource(R.color.utilityGray)
        )

        // Read as a plain property rather than observed, so this row is shown or hidden by
        // whatever the flag holds when the screen composes.
        if (settingsViewModel.showResetPin) {
            // Modifier order matters: the semantics merge makes the whole row one accessibility
            // button, the 16dp top padding comes before clickable so it sits outside the touch
            // area, and the 6dp vertical padding after clickable enlarges the tappable area around
            // the text.
            Row(
                modifier = Modifier
                    .semantics(mergeDescendants = true) { role = Role.Button }
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .clickable { settingsViewModel.onResetPinClick() }
                    .padding(vertical = 6.dp)
                    .testTag("settings reset pin"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.settings_item_reset_pin),
                    style = TextStyle(
                        color = colorResource(R.color.textPrimary),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                )
                // The arrow is decorative, so it has no content description and the merged row is
                // read out using the text alone.
                Icon(
                    painter = painterResource(R.drawable.arrow_right),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(12.dp),
                    tint = colorResource(R.color.actionGray),
                )
            }
        }

        // Hidden for both false and the initial null, so devices that never report support never
        // see the toggle.
        if (isBiometricsSupported == true) {
            // biometrics section
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = true) { role = Role.Switch }
                    .clickable { settingsViewModel.onBiometricSwitchClick(!isBiometricsActive) },
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Puts the label on the left and the switch on the right, with the explanation
                // text below them in the enclosing Column.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.settings_item_biometrics),
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                    )
                    // The checked state comes only from the observed LiveData, so if the
                    // view-model does not update isBiometricsActive after the call, the switch
                    // stays in its old position. A tap on the switch itself and a tap elsewhere on
                    // the row both end up in onBiometricSwitchClick with the requested new value;
                    // for example, when the value is false, either path passes true.
                    Switch(
                        checked = isBiometricsActive,
                        onCheckedChange = { newValue -> settingsViewModel.onBiometricSwitchClick(newValue) },
                        modifier = Modifier
                            .testTag("settings biometric switch")
                            .semantics {
                                description(R.string.settings_item_biometrics)
                                // Sets the switch role again on the switch node itself, separate
                                // from the role on the merged row above.
                                role = Role.Switch
                            },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = colorResource(R.color.success),
                        )
                    )
                }

                Text(
                    text = stringResource(R.string.settings_item_biometrics_explanation),
                    style = TextStyle(
                        color = colorResource(R.color.textSecondary),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                )
            }
        }
        // policies section
        if (settingsViewModel.showPrivacyPolicy) {
            // Repeats the screen background and adds 12dp top padding, which together with the
            // heading's own 12dp puts 24dp above the policies heading.
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.backgroundPrimary))
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.profile_heading_policies),
                    modifier = Modifier.padding(top = 12.dp),
                    style = TextStyle(
                        color = colorResource(R.color.textPrimary),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                HorizontalDivider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    thickness = 1.dp,
                    color = colorResource(R.color.utilityGray)
                )
                // Uses the same modifier order as the reset-PIN row: merged button semantics,
                // padding outside the tap area, then padding inside it, and a test tag for UI
                // tests.
                Row(
                    modifier = Modifier
                        .semantics(mergeDescendants = true) { role = Role.Button }
                        .padding(top = 16.dp)
                        .fillMaxWidth()
                        .clickable { settingsViewModel.viewPrivacyPolicy() }
                        .padding(vertical = 6.dp)
                        .testTag("settings privacy policy"),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.profile_item_privacy_policy),
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                    )
                    // Decorative arrow matching the reset-PIN row; the row's merged text supplies
                    // the spoken label.
                    Icon(
                        painter = painterResource(R.drawable.arrow_right),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(12.dp),
                        tint = colorResource(R.color.actionGray),
                    )
                }
            }
        }

        // Always shown; a failed logout is not handled here but comes back through the
        // logoutFailed LiveData, which opens the dialog at the end of this function.
        Button(
            text = stringResource(R.string.settings_button_logout),
            modifier = Modifier.padding(top = 32.dp),
            style = ButtonStyle.FILLED,
            onClick = { settingsViewModel.logout() },
        )

        if (settingsViewModel.showDeleteButton) {
            // Borderless style and an 8dp gap set it apart as secondary to the filled logout
            // button above.
            Button(
                text = stringResource(R.string.settings_button_delete_account),
                modifier = Modifier
                    .padding(top = 8.dp)
                    .testTag("settings delete account"),
                style = ButtonStyle.BORDERLESS,
                onClick = {
                    settingsViewModel.deleteAccount()
                }
            )
        }

        // spacedBy with CenterHorizontally keeps the release and build texts centred together with
        // 8dp between them; the 40dp bottom padding leaves space at the end of the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The release text is a format string filled with the literal shown here, so changing
            // the displayed release means editing this argument.
            Text(
                text = stringResource(
                    R.string.settings_info_release,
                    "202410.00.02"
                ),
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light,
                ),
            )
            // The build label is filled with the integer 6, passed as a format argument to the
            // string resource.
            Text(
                text = stringResource(R.string.settings_info_build, 6),
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light,
                ),
            )
        }
    }

    // fingerprint registration dialog
    if (requestFingerprintRegistration == true) {
        // The subtitle is formatted with the app name so the message names the app. Both the skip
        // button and dismissing the dialog call denyRegisterBiometricsOnDevice, so any way of
        // closing it other than the settings button counts as declining. The dialog stays up until
        // the view-model stops publishing true.
        Dialog(
            title = stringResource(R.string.biometric_register_fingerprint_alert_title),
            message = String.format(
                stringResource(R.string.biometric_register_fingerprint_alert_subtitle),
                stringResource(R.string.app_name)
            ),
            testTag = "Biometrics Not Found Dialog",
            positiveButtonText = LocalContext.getString(
                R.string.biometric_register_fingerprint_alert_button_settings
            ),
            negativeButtonText = LocalContext.getString(
                R.string.biometric_register_fingerprint_alert_button_skip
            ),
            onPositiveButtonClick = { settingsViewModel.navigateToBiometricsRegistration() },
            onNegativeButtonClick = { settingsViewModel.denyRegisterBiometricsOnDevice() },
            onDismissRequest = { settingsViewModel.denyRegisterBiometricsOnDevice() },
        )
    }

    // logout failed dialog
    if (logoutFailed == true) {
        // OK and dismiss both call closeLogoutFailedDialog, since this dialog only reports the
        // failure and offers no other action. It disappears once the view-model sets logoutFailed
        // to something other than true.
        Dialog(
            title = stringResource(R.string.settings_logout_failure_alert_title),
            message = stringResource(R.string.settings_logout_failure_alert_message),
            testTag = "logout error dialog",
            positiveButtonText = stringResource(R.string.common_button_ok),
            onPositiveButtonClick = { settingsViewModel.closeLogoutFailedDialog() },
            onDismissRequest = { settingsViewModel.closeLogoutFailedDialog() },
        )
    }
}
