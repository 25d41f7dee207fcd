/*
 * Holds one shared composable that draws a horizontal divider in the utilityGray color resource,
 * so checkout screens use the same separator.
 */
package velsanix.mobile.ui.account.checkouts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import velsanix.mobile.R

object CheckoutRowDivider {
    // Full-width divider in the utility gray color, used between checkout rows.
    internal var content: @Composable () -> Unit = {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth().width(2.dp),
            color = colorResource(R.color.utilityGray),
        )
    }
}
