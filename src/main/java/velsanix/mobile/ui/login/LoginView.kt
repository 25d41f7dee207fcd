package velsanix.mobile.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.login.LoginViewModel

@Composable
fun LoginView(
  barcodeScannerViewModel: BarcodeScannerViewModel,
  loginViewModel: LoginViewModel,
  biometricsViewModel: BiometricsViewModel,
  patronConfigViewModel: PatronConfigViewModel
) {
  // Stays null until the scanner produces a value; null skips the barcode block below.
  val barcodeResult by barcodeScannerViewModel.barcodeResult.observeAsState()
  val autoFillCredentials by biometricsViewModel.autoFillCredentials.observeAsState(biometricsViewModel.defaultAutoFillCredentials)

  LoginForm(loginViewModel, patronConfigViewModel)

  // watch for changes from the barcode scanner view model and set the barcode value accordingly
  barcodeResult?.let { barcodeNumber ->
    loginViewModel.onBorrowNumberUpdate(barcodeNumber)
    // Clearing the consumed result sets it back to null, so later recompositions do not apply the
    // same barcode again.
    barcodeScannerViewModel.clearBarcodeResult()
  }

  // watch for any changes from auto fill credentials and use the credentials
  LaunchedEffect(autoFillCredentials) {
      // Runs again only when the credentials value changes; the clear callback lets the view model
      // reset them.
      loginViewModel.onAutoLoginCredentialsChange(autoFillCredentials, biometricsViewModel::clearAutoFillCredentials)
  }
}
