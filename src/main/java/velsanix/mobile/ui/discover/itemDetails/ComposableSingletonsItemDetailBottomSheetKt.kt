package velsanix.mobile.ui.discover.itemDetails

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ItemDetailBottomSheetKt` {
  /**
   * Empty composable content; invoking it emits no UI.
   */
  var `lambda-1`: @Composable (() -> Unit) = {
  }
}
