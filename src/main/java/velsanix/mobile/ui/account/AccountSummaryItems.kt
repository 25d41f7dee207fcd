/*
 * Builds the account summary list from an AccountSummary. The checkouts and holds rows are always
 * drawn; a third row for fines and fees appears only when there are fees with a positive count.
 * Dividers sit between rows, and none is left after the last one. Every row is a SummaryRow that
 * takes the shared padding and its own navigation callback. A SummaryRow places the label and
 * optional detail on the left, using all spare width, then the value and a trailing arrow.
 */
package velsanix.mobile.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.model.account.AccountSummary
import velsanix.mobile.utils.LocaleHelper

/**
 * The rows of the account summary: checkouts, holds (with how many are ready for pickup) and,
 * when the patron owes anything, the fines and fees. Each row opens its list.
 */
@Composable
fun AccountSummaryItems(
    accountSummary: AccountSummary,
    onNavigateToLoans: () -> Unit,
    onNavigateToFinesAndFees: () -> Unit,
    onNavigateToHolds: () -> Unit,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = PaddingValues(0.dp)
) {
    // Copied to a local so that, once the null check below passes, fees.totalCount, fees.fees and
    // fees.currency can be read without more null handling.
    val fees = accountSummary.fees
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        // The detail text is fixed, and the value is the count as text, e.g. checkoutsCount 3
        // gives "3".
        SummaryRow(
            label = stringResource(R.string.component_account_summary_checkouts),
            detail = stringResource(R.string.component_account_summary_checkouts_detail),
            value = accountSummary.checkoutsCount.toString(),
            paddingValues = paddingValues,
            testTag = "account summary checkouts",
            onClick = onNavigateToLoans
        )
        HorizontalDivider(color = colorResource(R.color.utilityGray))
        // The detail adds the ready-for-pickup count after a colon, e.g. availableHoldsCount 2
        // gives "<detail>: 2". The value on the right is the total holds count.
        SummaryRow(
            label = stringResource(R.string.component_account_summary_holds),
            detail = "${stringResource(R.string.component_account_summary_holds_detail)}: ${accountSummary.availableHoldsCount}",
            value = accountSummary.holdsCount.toString(),
            paddingValues = paddingValues,
            testTag = "account summary holds",
            onClick = onNavigateToHolds
        )
        // Both conditions must hold: fees null or totalCount 0 ends the list at the holds row,
        // with no divider after it. The amount comes from fees.fees and fees.currency through
        // LocaleHelper.localizedCurrency.
        if (fees != null && fees.totalCount > 0) {
            HorizontalDivider(color = colorResource(R.color.utilityGray))
            SummaryRow(
                label = stringResource(R.string.component_account_summary_blocks),
                detail = null,
                value = LocaleHelper.localizedCurrency(fees.fees, fees.currency),
                paddingValues = paddingValues,
                testTag = "account summary fines",
                onClick = onNavigateToFinesAndFees
            )
        }
    }
}

/**
 * One tappable summary line. clickable comes before padding, so the padded area also takes taps.
 * The merged semantics with the Button role make accessibility services read the whole row as one
 * button.
 */
@Composable
private fun SummaryRow(
    label: String,
    detail: String?,
    value: String,
    paddingValues: PaddingValues,
    testTag: String,
    onClick: () -> Unit
) {
    // Read here because stringResource can only be called in composition, and the semantics block
    // below is not composable.
    val countLabel = stringResource(R.string.component_account_summary_count_accessibility_label)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(paddingValues)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column whatever width the value and arrow leave, so those two
        // stay at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // A null detail, as on the fines row, leaves only the label.
            detail?.let {
                Text(
                    text = it,
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                )
            }
        }
        // The value's semantics passes "<countLabel> <value>" to the state helper, e.g. value "3"
        // gives "<countLabel> 3".
        Text(
            text = value,
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .semantics { state("$countLabel $value") },
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        // Decorative arrow with no content description, so the merged row reads without it.
        Icon(
            painter = painterResource(R.drawable.arrow_right),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colorResource(R.color.actionGray)
        )
    }
}
