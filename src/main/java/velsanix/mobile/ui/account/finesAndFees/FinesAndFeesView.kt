/*
 * Draws the fines and fees screen from FinesAndFeesViewModel. A card at the top shows the total,
 * coloured and worded by whether the fees are paid in full. Below it, the view model's load state
 * picks one of three things: a centred loader, an error view whose button retries through
 * getFines, or a list. The list is a header row followed by one FineRow per block. The back arrow
 * and the retry button only call into the view model; the fragment owns navigation.
 */
package velsanix.mobile.ui.account.finesAndFees

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.account.FinesAndFeesViewModel

/**
 * Fines and fees screen: the total owed, then each fine with its reason and amount.
 */
@Composable
fun FinesAndFeesView(finesAndFeesViewModel: FinesAndFeesViewModel) {
    val screenLabel = stringResource(R.string.fines_and_fees_screen_label)
    // These values are read once at the start of each composition and drive every branch below.
    // The total card itself does not depend on loadState, so it stays visible while loading and
    // after an error.
    val loadState = finesAndFeesViewModel.loadState.value
    val blocks = finesAndFeesViewModel.blocks.value
    val paidInFull = finesAndFeesViewModel.isFeesPaidFull

    Scaffold(
        modifier = Modifier
            .testTag("fines and fees screen")
            .semantics { description(R.string.common_screen_label, screenLabel) },
        topBar = {
            ScreenBackTopBar(
                title = screenLabel,
                modifier = Modifier.testTag("fines and fees back"),
                navigationAction = { finesAndFeesViewModel.onDismiss() }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(colorResource(R.color.backgroundPrimary)),
            verticalArrangement = Arrangement.Top
        ) {
            // Total
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.backgroundCard))
                    .padding(24.dp)
                    .testTag("fines and fees total"),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.fines_and_fees_total),
                        modifier = Modifier.weight(1f),
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                    // The amount text comes already formatted from the view model. Its colour is
                    // the one visible signal of balance state: success when paid in full, danger
                    // otherwise.
                    Text(
                        text = finesAndFeesViewModel.totalText,
                        style = TextStyle(
                            color = colorResource(if (paidInFull) R.color.success else R.color.danger),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                Text(
                    text = stringResource(R.string.fines_and_fees_total_detail),
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                )
                // The prompt to pay appears only while something is still owed. Together with the
                // colour choice above, this is the second place that depends on paidInFull.
                if (!paidInFull) {
                    Text(
                        text = stringResource(R.string.fines_and_fees_total_pay),
                        style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                    )
                }
            }

            // Loading and Error are matched explicitly, and every other state falls to the list.
            // With empty blocks, the list still shows its header row, with no data rows under it.
            when (loadState) {
                is BaseViewModel.LoadState.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The Box fills the space left under the total card, so the loader is centred
                    // in that area rather than in the whole screen.
                    LibraryLoader()
                }

                is BaseViewModel.LoadState.Error -> IssueView(
                    primaryText = stringResource(R.string.component_account_summary_error_primary),
                    secondaryText = null,
                    buttonText = stringResource(R.string.common_button_refresh),
                    image = LocalContext.getBitmap(R.drawable.alert_triangle),
                    tint = null,
                    onClicked = { finesAndFeesViewModel.getFines() },
                    testTag = "fines and fees error"
                )

                else -> LazyColumnGradient(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("fines and fees list")
                ) {
                    // The header goes through FineRow with header = true, so its columns share the
                    // weights and padding of the data rows and stay aligned with them.
                    item {
                        FineRow(
                            title = stringResource(R.string.fines_and_fees_list_header_title_explanation),
                            amount = stringResource(R.string.fines_and_fees_list_header_amount),
                            header = true
                        )
                    }
                    // Each block becomes one row. The title comes from the block's name and the
                    // amount is formatted by the view model, so this composable does no money
                    // formatting.
                    items(blocks) { block ->
                        FineRow(
                            title = block.name,
                            amount = finesAndFeesViewModel.amountText(block),
                            header = false
                        )
                    }
                }
            }
        }
    }
}

/**
 * One two-column row plus a divider beneath it. The header flag switches only the text style,
 * never the layout.
 */
@Composable
private fun FineRow(title: String, amount: String, header: Boolean) {
    // A header row uses secondary colour, 13sp and SemiBold. A data row uses primary colour, 15sp
    // and Normal weight. Both texts in the row share the same style.
    val style = TextStyle(
        color = colorResource(if (header) R.color.textSecondary else R.color.textPrimary),
        fontSize = if (header) 13.sp else 15.sp,
        fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes all the width that is left and wraps if it is long. The amount keeps its
        // natural width at the end of the row, 8dp after the title.
        Text(text = title, modifier = Modifier.weight(1f), style = style)
        Text(text = amount, modifier = Modifier.padding(start = 8.dp), style = style)
    }
    // The divider is drawn after every row, including the header, so it separates the header from
    // the first fine.
    HorizontalDivider(color = colorResource(R.color.utilityGray))
}
