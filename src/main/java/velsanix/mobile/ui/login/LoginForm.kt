/*
 * Renders the login form entirely from LoginViewModel state and sends every edit, keyboard action
 * and button tap back to it. Credentials, button state and error messages are read as Compose
 * state, with defaults supplied by the view model before its LiveData emits. The PIN, barcode,
 * reset PIN and create account controls appear according to LoginViewModel flags.
 * PatronConfigViewModel is used only for the brand colour of the text fields. The view model can
 * ask for the keyboard to close through closeKeyboard, and this form then hides the keyboard and
 * clears focus.
 */
package velsanix.mobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.login.LoginButtonState
import velsanix.mobile.viewmodel.login.LoginViewModel

/**
 * The login form: card number, PIN when the library requires one, the login button, and the scan,
 * reset PIN and create account actions where the library's config allows them.
 */
@Composable
fun LoginForm(
    loginViewModel: LoginViewModel,
    patronConfigViewModel: PatronConfigViewModel
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The brand colour from the app config marks the focused border, label and cursor of both text
    // fields.
    val brandColor = patronConfigViewModel.appConfig.brandColor
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = brandColor,
        focusedLabelColor = brandColor,
        cursorColor = brandColor
    )

    // Read by delegation, so the fields always show the view model's credentials. Edits go through
    // onBorrowNumberUpdate and onPinUpdate rather than local state.
    val credentials by loginViewModel.loginCredentials
    // Each observeAsState gets the view model's default, so these values are never null before the
    // first emission. An empty error string means no error.
    val loginButtonState by loginViewModel.loginButtonState.observeAsState(loginViewModel.defaultLoginButtonState)
    val borrowNumberError by loginViewModel.borrowNumberErrorMessage.observeAsState(loginViewModel.defaultBorrowNumberErrorMessage)
    val pinError by loginViewModel.pinErrorMessage.observeAsState(loginViewModel.defaultPinErrorMessage)
    val errorPrimary by loginViewModel.errorLabelPrimaryMessage.observeAsState(loginViewModel.defaultErrorLabelPrimaryMessage)
    val errorSecondary by loginViewModel.errorLabelSecondaryMessage.observeAsState(loginViewModel.defaultErrorLabelSecondaryMessage)
    // There is no initial value here, so this stays null until the view model emits.
    val closeKeyboard by loginViewModel.closeKeyboard.observeAsState()
    // Whether the PIN is shown in plain text lives only in this composable. It survives
    // configuration changes but starts hidden whenever the form is composed again.
    var pinVisible by rememberSaveable { mutableStateOf(false) }

    // Keyed on the observed value, the effect runs again only when that value changes, and it
    // hides the keyboard only for true.
    LaunchedEffect(closeKeyboard) {
        if (closeKeyboard == true) {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When the PIN field is present, the keyboard offers Next, otherwise Done. Either action
        // calls onBorrowNumberAction with the focus manager, so the view model decides where focus
        // goes.
        OutlinedTextField(
            value = credentials.borrowerNumber,
            onValueChange = { loginViewModel.onBorrowNumberUpdate(it) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login borrow number"),
            label = { Text(stringResource(R.string.login_field_borrow_number_prompt)) },
            isError = borrowNumberError.isNotEmpty(),
            supportingText = errorText(borrowNumberError),
            singleLine = true,
            colors = fieldColors,
            keyboardOptions = KeyboardOptions(
                imeAction = if (loginViewModel.showPinField) ImeAction.Next else ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onNext = { loginViewModel.onBorrowNumberAction(focusManager) },
                onDone = { loginViewModel.onBorrowNumberAction(focusManager) }
            )
        )

        // The PIN field, including its error, visibility toggle and Done action, exists only when
        // showPinField is true.
        if (loginViewModel.showPinField) {
            OutlinedTextField(
                value = credentials.borrowerPin,
                onValueChange = { loginViewModel.onPinUpdate(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login pin"),
                label = { Text(stringResource(R.string.login_field_pin_prompt)) },
                isError = pinError.isNotEmpty(),
                supportingText = errorText(pinError),
                singleLine = true,
                colors = fieldColors,
                visualTransformation = if (pinVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { pinVisible = !pinVisible }) {
                        // The eye icon and its accessibility label switch together, so the label
                        // always describes what a tap will do next.
                        Icon(
                            painter = painterResource(if (pinVisible) R.drawable.eye_off else R.drawable.eye),
                            contentDescription = stringResource(
                                if (pinVisible) R.string.component_text_input_hide_text_accessibility_label
                                else R.string.component_text_input_show_text_accessibility_label
                            )
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { loginViewModel.onPinAction(focusManager) })
            )
        }

        // The error block depends only on the primary message. Once that is non-empty, the
        // secondary text is drawn as well, even if it is empty.
        if (errorPrimary.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login error"),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = errorPrimary,
                    style = TextStyle(
                        color = colorResource(R.color.danger),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
                Text(
                    text = errorSecondary,
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                )
            }
        }

        // The button is enabled only in the ENABLED state. While LOADING it stays disabled and
        // shows the loading icon, and every other state shows the login icon but stays disabled.
        Button(
            text = stringResource(R.string.common_button_login),
            modifier = Modifier.testTag("login button"),
            style = ButtonStyle.FILLED,
            icon = if (loginButtonState == LoginButtonState.LOADING) ButtonIcon.LOADING else ButtonIcon.LOGIN,
            enabled = loginButtonState == LoginButtonState.ENABLED,
            onClick = { loginViewModel.onLoginRequest() }
        )

        // The barcode, reset PIN and create account buttons each depend only on their own view
        // model flag, so any combination can appear.
        if (loginViewModel.showBarcodeLogin) {
            Button(
                text = stringResource(R.string.login_button_barcode),
                modifier = Modifier.testTag("login scan barcode"),
                style = ButtonStyle.OUTLINED,
                icon = ButtonIcon.BARCODE,
                onClick = { loginViewModel.onBarcodeLoginRequest() }
            )
        }

        if (loginViewModel.showResetPin) {
            Button(
                text = stringResource(R.string.login_button_reset_pin),
                modifier = Modifier.testTag("login reset pin"),
                style = ButtonStyle.BORDERLESS,
                onClick = { loginViewModel.onResetPinClick() }
            )
        }

        if (loginViewModel.showCreateAccount) {
            Button(
                text = stringResource(R.string.common_button_create_account),
                modifier = Modifier.testTag("login create account"),
                style = ButtonStyle.BORDERLESS,
                icon = ButtonIcon.CREATEACCOUNT,
                onClick = { loginViewModel.onCreateAccountClick() }
            )
        }
    }
}

/**
 * An empty message returns null, so the field gets no supporting text slot at all. For example, ""
 * gives null, while "Required" gives a lambda that draws Text("Required").
 */
private fun errorText(message: String): (@Composable () -> Unit)? =
    if (message.isEmpty()) null else { { Text(message) } }
