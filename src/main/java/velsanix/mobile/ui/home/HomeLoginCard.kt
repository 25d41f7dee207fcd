/*
 * Draws Home's login prompt as a card: a centred header over one or two buttons stacked in a
 * column. Each button only forwards its tap to HomeViewModel, which decides what happens next.
 * Whether the second button appears is read from the app configuration on each composition, while
 * the caller decides when the card itself is shown.
 */
package velsanix.mobile.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.viewmodel.home.HomeViewModel

/**
 * Shown on Home while nobody is logged in: "Log in" and, where the library allows it, "Create
 * account".
 */
@Composable
fun HomeLoginCard(homeViewModel: HomeViewModel) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .testTag("home login card"),
        shape = RoundedCornerShape(10.dp),
        color = colorResource(R.color.backgroundCard),
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The header keeps its visible text and also carries an extra accessibility
            // description, which is passed to the description helper as a resource id.
            Text(
                text = stringResource(R.string.home_header_login),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { description(R.string.home_card_login_accessibility_label) },
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            )
            // The login button is present whenever the card is. Its filled style marks it as the
            // main action, and its top padding separates it from the header.
            Button(
                text = stringResource(R.string.common_button_login),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .testTag("home login"),
                style = ButtonStyle.FILLED,
                onClick = { homeViewModel.onLoginClick() }
            )
            // When account creation is not allowed, the card ends at the login button. Otherwise
            // the outlined style and the smaller 8 dp gap mark this button as the second choice.
            if (homeViewModel.appConfig.allowCreateAccount) {
                Button(
                    text = stringResource(R.string.common_button_create_account),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .testTag("home create account"),
                    style = ButtonStyle.OUTLINED,
                    onClick = { homeViewModel.onCreateAccountClick() }
                )
            }
        }
    }
}
