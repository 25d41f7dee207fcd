/*
 * Gives the same 14 dp vertical gap as searchCriteriaSheetSpacer, held in a separate composable
 * lambda.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Changing this height leaves searchCriteriaSheetSpacer unchanged, since the two values are
 * independent.
 */
val searchFilterSheetSpacer: @Composable () -> Unit = {
    Box(modifier = Modifier.height(14.dp))
}
