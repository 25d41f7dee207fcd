/*
 * Shows a login bottom sheet drawn in Compose from four view models and turns the login view
 * model's events into navigation. The user can close the sheet only when the app config allows
 * guest users. setupViewModels first calls onStartup, then observes events tied to the view
 * lifecycle: close requests dismiss the sheet, scan and web view requests open other sheets on the
 * activity's fragment manager, and fingerprint events go to the biometrics view model, which can
 * also close the sheet.
 */
package velsanix.mobile.ui.login

import androidx.compose.runtime.Composable
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.ui.webView.WebViewSheetFragment
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.login.LoginViewModel

/**
 * This fragment will display a bottom sheet with essential information or input fields.
 */
class LoginSheetFragment: BaseBottomSheetFragment<Unit>(
    isClosable = GlobalContext.get().get<AppPrefs>().appConfig.allowGuestUsers
) {

    private val loginViewModel: LoginViewModel by viewModel()
    /**
     * Scoped to the activity, not this fragment, so other fragments of the same activity get this
     * same instance.
     */
    private val barcodeScannerViewModel: BarcodeScannerViewModel by activityViewModel()
    private val biometricsViewModel: BiometricsViewModel by viewModel(parameters = { parametersOf(false) })
    private val patronConfigViewModel: PatronConfigViewModel by viewModel()

    @Composable
    override fun SheetContent() {
        LoginSheet(
            barcodeScannerViewModel = barcodeScannerViewModel,
            loginViewModel = loginViewModel,
            biometricsViewModel = biometricsViewModel,
            patronConfigViewModel = patronConfigViewModel
        )
    }

    override fun setupViewModels(args: Unit?) {

        loginViewModel.onStartup()

        // Bound to viewLifecycleOwner, so observers stop when the sheet's view is destroyed and
        // are not stacked if the view is recreated.
        loginViewModel.closeSheet.observe(viewLifecycleOwner) {
            this.dismiss()
        }

        loginViewModel.onScanBarcode.observe(viewLifecycleOwner) {
            // Built through its no-argument constructor by reflection, so that constructor must
            // exist or newInstance throws.
            LoginBarcodeScannerFragment::class.java.getDeclaredConstructor().newInstance().apply {
                argData = null
            }.show(
                requireActivity().supportFragmentManager,
                null,
            )
        }

        loginViewModel.openWebView.observe(viewLifecycleOwner) { data ->
            WebViewSheetFragment::class.java.getDeclaredConstructor().newInstance().apply {
                // Hands the event's payload to the web view sheet unchanged.
                argData = data
            }.show(
                requireActivity().supportFragmentManager,
                null,
            )
        }

        loginViewModel.requestFingerprintSignIn.observe(viewLifecycleOwner) {
            biometricsViewModel.requestFingerprintSignIn(this)
        }

        loginViewModel.requestBiometricRegistration.observe(viewLifecycleOwner) {
            biometricsViewModel.onUserLogin()
        }

        // Dismisses the sheet on the biometrics view model's signal, separate from the login view
        // model's closeSheet event.
        biometricsViewModel.closeLoginSheet.observe(viewLifecycleOwner) {
            this.dismiss()
        }

    }

}
