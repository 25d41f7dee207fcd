/*
 * Supplies fixed vertical spacing as a stored composable lambda rather than a declared function.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The empty Box emits no content, so only its 14 dp height takes up layout space.
 */
val searchCriteriaSheetSpacer: @Composable () -> Unit = {
    Box(modifier = Modifier.height(14.dp))
}
