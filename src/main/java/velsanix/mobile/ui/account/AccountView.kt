/*
 * Renders the account screen, choosing between a signed-out prompt and AccountLoggedInView from
 * AccountViewModel's login state. Reading that state during composition means a change recomposes
 * the screen and swaps the branch. In the signed-out branch, taps go back to the view model
 * through openLoginSheet and viewPrivacyPolicy, and the policy block appears only when
 * showPrivacyPolicy is true. The other two view models are only passed on to the signed-in view,
 * and a keyed effect requests the account summary whenever the state is true.
 */
package velsanix.mobile.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.viewmodel.account.AccountViewModel
import velsanix.mobile.viewmodel.account.SettingsViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel

/**
 * The opt-in is needed because testTagsAsResourceId, set in the semantics blocks below, is an
 * experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AccountView(
    patronConfigViewModel: PatronConfigViewModel,
    accountViewModel: AccountViewModel,
    settingsViewModel: SettingsViewModel
) {
    // Observe login state
    val isLoggedIn by accountViewModel.isLoggedIn
    
    // Render different views based on login state
    if (!isLoggedIn) {
        // Logged out view
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .semantics(mergeDescendants = true) { testTagsAsResourceId = true },

            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With contentDescription null the icon is decorative, so accessibility services skip
            // it and the headline text carries the meaning.
            Icon(
                imageVector = Icons.Outlined.AccountCircle,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = colorResource(id = R.color.textPrimary)
            )
            
            Text(
                text = stringResource(id = R.string.profile_logged_out_primary),
                modifier = Modifier.padding(top = 16.dp),
                style = TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center
                )
            )
            
            Text(
                text = stringResource(id = R.string.profile_logged_out_secondary),
                modifier = Modifier.padding(top = 12.dp),
                style = TextStyle(
                    color = colorResource(id = R.color.textSecondary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            )
            
            // The click only asks the view model to open the login sheet; this screen switches to
            // the signed-in view later, when isLoggedIn becomes true, not as a direct result of
            // the click.
            Button(
                text = stringResource(id = R.string.common_button_login),
                modifier = Modifier.padding(top = 24.dp),
                style = ButtonStyle.FILLED,
                icon = ButtonIcon.LOGIN,
                onClick = { accountViewModel.openLoginSheet() }
            )
            
            // When showPrivacyPolicy is false, the heading, divider and link row are all left out
            // and the release and build row follows the login button directly.
            if (accountViewModel.showPrivacyPolicy) {
                // This inner column aligns to Start, so the policy section lines up on the left
                // while the outer column centers everything else.
                Column(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(id = R.string.profile_heading_policies),
                        modifier = Modifier.padding(top = 12.dp),
                        style = TextStyle(
                            color = colorResource(id = R.color.textPrimary),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                    
                    HorizontalDivider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        thickness = 1.dp,
                        color = colorResource(id = R.color.utilityGray)
                    )
                    
                    // Modifier order sets the tap area: the 16dp top padding comes before
                    // clickable, so that gap is not tappable, while the 6dp vertical padding comes
                    // after it and enlarges the touch target. mergeDescendants makes the label and
                    // arrow one accessibility node, and testTagsAsResourceId exposes the "account
                    // privacy policy" tag as a resource id for UI automation.
                    Row(
                        modifier = Modifier
                            .semantics(mergeDescendants = true) { testTagsAsResourceId = true }
                            .padding(top = 16.dp)
                            .fillMaxWidth()
                            .clickable { accountViewModel.viewPrivacyPolicy() }
                            .padding(vertical = 6.dp)
                            .testTag("account privacy policy"),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(id = R.string.profile_item_privacy_policy),
                            style = TextStyle(
                                color = colorResource(id = R.color.textPrimary),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                        
                        // SpaceBetween on the row pushes this 12dp arrow to the right edge with
                        // the label on the left; since it has no description, the merged row is
                        // announced by its text alone.
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_right),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(12.dp),
                            tint = colorResource(id = R.color.actionGray)
                        )
                    }
                }
            }

            // Release and build information
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The release value is a string literal passed as the format argument, so the
                // shown text changes only if this literal is edited.
                Text(
                    text = stringResource(id = R.string.settings_info_release, "202410.00.02"),
                    style = TextStyle(
                        color = colorResource(id = R.color.textPrimary),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Light
                    )
                )

                // The build value is likewise the integer literal 6; the two texts are spaced 8dp
                // apart and centered together as a pair.
                Text(
                    text = stringResource(id = R.string.settings_info_build, 6),
                    style = TextStyle(
                        color = colorResource(id = R.color.textPrimary),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Light
                    )
                )
            }
        }
    } else {
        // Logged in view
        AccountLoggedInView(
            patronConfigViewModel = patronConfigViewModel,
            accountViewModel = accountViewModel,
            settingsViewModel = settingsViewModel
        )
    }
    
    // LaunchedEffect to fetch account summary when logged in state changes
    LaunchedEffect(isLoggedIn) {
        // The effect restarts whenever isLoggedIn changes, including on first composition; when
        // the new value is false it runs but does nothing, so logging out triggers no fetch.
        if (isLoggedIn) {
            // Example: opening the screen while already logged in triggers one fetch; logging out
            // and back in triggers a second, because the key goes to false and then back to true.
            accountViewModel.fetchAccountSummary()
        }
    }
}
