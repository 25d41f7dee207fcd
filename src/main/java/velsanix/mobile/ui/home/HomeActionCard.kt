/*
 * Draws Home's actions card as a column of tappable rows, each of which forwards its tap to a
 * HomeViewModel handler. The explore row is always present. The digital card row depends on the
 * app configuration, and the additional search row on the source string that the view model holds.
 * Each optional row brings its own divider, and HomeActionRow gives every row the same icon, label
 * and arrow layout.
 */
package velsanix.mobile.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import velsanix.mobile.viewmodel.home.HomeViewModel

/**
 * Home's shortcuts: explore the catalogue; the digital library card, where the library offers
 * one; the additional search source, where one is configured.
 */
@Composable
fun HomeActionCard(homeViewModel: HomeViewModel) {
    val appConfig = homeViewModel.appConfig
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .testTag("home action card"),
        shape = RoundedCornerShape(10.dp),
        color = colorResource(R.color.backgroundCard),
        shadowElevation = 4.dp
    ) {
        Column {
            HomeActionRow(R.drawable.search, R.string.home_button_explore_catalog) {
                homeViewModel.onExploreCatalogClick()
            }
            // The divider is added together with its row, so dividers only sit between rows and
            // the card never ends on one.
            if (appConfig.allowDigitalLibraryCard) {
                HorizontalDivider(color = colorResource(R.color.utilityGray))
                HomeActionRow(R.drawable.credit_card, R.string.home_button_digital_library_card) {
                    homeViewModel.onDigitalLibraryCardClick()
                }
            }
            // An empty or whitespace-only source hides this row and its divider.
            if (homeViewModel.additionalSearchSource.isNotBlank()) {
                HorizontalDivider(color = colorResource(R.color.utilityGray))
                HomeActionRow(R.drawable.compass, R.string.home_button_additional_search) {
                    homeViewModel.onAdditionalSearchSourcesClick()
                }
            }
        }
    }
}

/**
 * icon and label are resource ids. The label is resolved once and used for both the text and the
 * test tag, so the tag follows the device language: "home action " followed by the translated
 * label.
 */
@Composable
private fun HomeActionRow(icon: Int, label: Int, onClick: () -> Unit) {
    val text = stringResource(label)
    // clickable comes before padding, so the whole padded row takes taps. Merging the row with the
    // Button role makes screen readers announce it as one button named by its label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(16.dp)
            .testTag("home action $text"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons have a null description because the label already names the action.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.textPrimary)
        )
        // weight(1f) fills the space between the two icons, which keeps the arrow at the row's
        // end.
        Text(
            text = text,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        Icon(
            painter = painterResource(R.drawable.arrow_right),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colorResource(R.color.textSecondary)
        )
    }
}
