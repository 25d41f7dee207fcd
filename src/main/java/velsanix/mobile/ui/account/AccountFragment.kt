/*
 * Shows the account screen as a compose view backed by three Koin view models, and turns their
 * one-shot events into navigation and bottom sheets. onCreateView inflates the binding and starts
 * the account and settings view models, passing argData to the account one. onViewCreated then
 * mounts the compose content and registers the observers. Observers are bound to
 * viewLifecycleOwner, so they stop when the view is destroyed and are registered again if it is
 * recreated. Logout navigates to a fresh instance of this fragment after clearing the navigation
 * graph's back stack.
 */
package velsanix.mobile.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.login.LoginSheetFragment
import velsanix.mobile.ui.webView.WebViewSheetFragment
import velsanix.mobile.viewmodel.account.AccountViewModel
import velsanix.mobile.viewmodel.account.SettingsViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel

/**
 * Account tab: hosts the compose account view and turns the view model events into
 * navigation and bottom sheets.
 */
class AccountFragment : BindingFragment<GenericComposeFragmentBinding, Boolean>() {

    /**
     * Each view model is resolved lazily through Koin on first access, and the same instances are
     * passed to the compose view and observed here.
     */
    private val patronConfigViewModel: PatronConfigViewModel by viewModel()
    private val accountViewModel: AccountViewModel by viewModel()
    private val settingsViewModel: SettingsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist before binding.root is read below.
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // Startup runs each time the view is created, not once per fragment instance.
        accountViewModel.onStartup(argData)
        settingsViewModel.onStartup()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                AccountView(
                    patronConfigViewModel,
                    accountViewModel,
                    settingsViewModel
                )
            }
            accountViewModel.apply {
                navigateToFragment.observe(viewLifecycleOwner) {
                    navigate(it)
                }
                openLoginSheet.observe(viewLifecycleOwner) {
                    val activity = requireActivity()
                    val sheet = LoginSheetFragment()
                    // The login sheet gets no argument, while the barcode and web view sheets
                    // receive the event value.
                    sheet.argData = null
                    sheet.show(activity.supportFragmentManager, null)
                }
                openBarcodeSheet.observe(viewLifecycleOwner) {
                    val activity = requireActivity()
                    val sheet = BarcodeSheetFragment()
                    sheet.argData = it
                    sheet.show(activity.supportFragmentManager, null)
                }
                openWebView.observe(viewLifecycleOwner) {
                    val activity = requireActivity()
                    val sheet = WebViewSheetFragment()
                    sheet.argData = it
                    sheet.show(activity.supportFragmentManager, null)
                }
            }
            settingsViewModel.onBackPress.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }
            settingsViewModel.onLogout.observe(viewLifecycleOwner) {
                val navOptions = NavOptions.Builder()
                    .apply {
                        // Popping up to the graph root with inclusive true removes every back
                        // stack entry, so the account tab becomes the only destination.
                        setPopUpTo(
                            R.id.mobile_navigation,
                            inclusive = true
                        )
                    }
                    .build()
                // Reopen the account tab from a cleared back stack
                val fragment = AccountFragment()
                // The argument true is stored under the new instance's navigation id before
                // navigate is called, using the id returned by navigationId below.
                argsState.pushArgFor(fragment.navigationId(), true)
                findNavController().navigate(fragment.navigationId(), null, navOptions)
            }
            settingsViewModel.openWebView.observe(viewLifecycleOwner) {
                val activity = requireActivity()
                val sheet = WebViewSheetFragment()
                sheet.argData = it
                sheet.show(activity.supportFragmentManager, null)
            }
        }
    }

    override fun navigationId(): Int = R.id.navigation_account

    override fun navigationTab(): NavigationItem = NavigationItem.Profile

    /**
     * The bottom bar stays visible on this tab, which maps to the Profile navigation item.
     */
    override fun showBottomBar(): Boolean = true
}
