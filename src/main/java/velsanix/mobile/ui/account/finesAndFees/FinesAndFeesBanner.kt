/*
 * Draws a tappable card from a nullable AccountSummaryFees and a paid-in-full flag. The whole row
 * is clickable and is announced as one button. The amount comes from
 * LocaleHelper.localizedCurrency, using the fees value and its currency. The amount's colour
 * depends only on isFeesPaidFull, never on the amount itself.
 */
package velsanix.mobile.ui.account.finesAndFees

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import velsanix.mobile.model.account.AccountSummaryFees
import velsanix.mobile.utils.LocaleHelper

/**
 * Account banner with the total of the patron's fines and fees, in the success colour when paid
 * in full and in the danger colour otherwise; a tap opens the fines and fees screen.
 */
@Composable
fun FinesAndFeesBanner(
    finesAndFees: AccountSummaryFees?,
    isFeesPaidFull: Boolean,
    onFinesAndFeesNavigate: () -> Unit
) {
    // With isFeesPaidFull true, even a positive amount is shown in the success colour; with false,
    // a zero amount is shown in the danger colour.
    val amountColor = colorResource(if (isFeesPaidFull) R.color.success else R.color.danger)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .testTag("fines and fees banner"),
        shape = RoundedCornerShape(10.dp),
        color = colorResource(R.color.backgroundCard),
        shadowElevation = 4.dp
    ) {
        // clickable comes before padding, so the 16 dp padded area also takes taps. The merged
        // semantics with the Button role make the title, detail and amount read as one button.
        Row(
            modifier = Modifier
                .clickable(onClick = onFinesAndFeesNavigate)
                .semantics(mergeDescendants = true) { role = Role.Button }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title and detail take the width left after the amount and the
            // arrow.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.fines_and_fees_screen_label),
                    style = TextStyle(
                        color = colorResource(R.color.textPrimary),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
                Text(
                    text = stringResource(R.string.fines_and_fees_total_detail),
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 13.sp)
                )
            }
            // When finesAndFees is null, 0.0 and a null currency are formatted, so the banner
            // still shows an amount.
            Text(
                text = LocaleHelper.localizedCurrency(finesAndFees?.fees ?: 0.0, finesAndFees?.currency),
                modifier = Modifier.padding(horizontal = 8.dp),
                style = TextStyle(color = amountColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            )
            // Decorative arrow with no content description, kept out of the merged announcement.
            Icon(
                painter = painterResource(R.drawable.arrow_right),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colorResource(R.color.actionGray)
            )
        }
    }
}
