/*
 * Shows the home screen as a Compose view inside a binding-inflated fragment and turns the home
 * view model's events into Android actions such as navigation, a login sheet, a web view or an
 * activity launch. The home view model is started with the fragment's argument data before the
 * view is returned.
 */
package velsanix.mobile.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.activityViewModel
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.androidwrappers.viewModel
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.HomeState
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.login.LoginSheetFragment
import velsanix.mobile.viewmodel.home.HomeViewModel
import velsanix.mobile.viewmodel.profile.ProfileViewModel

class HomeFragment : BindingFragment<GenericComposeFragmentBinding, HomeState>() {

    override fun showBottomBar() = true

    internal val profileViewModel: ProfileViewModel by activityViewModel()
    internal val homeViewModel: HomeViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }

        // Runs in onCreateView, so it runs again whenever the fragment's view is recreated.
        homeViewModel.onStartup(argData)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose { HomeView(profileViewModel, homeViewModel) }

            // Observers use viewLifecycleOwner, so they detach when the view is destroyed rather
            // than piling up on recreation.
            homeViewModel.openLoginSheet.observe(viewLifecycleOwner) {
                val loginSheet = LoginSheetFragment()
                // The sheet receives no argument data and is shown through the activity's fragment
                // manager, not this fragment's child manager.
                loginSheet.argData = null
                loginSheet.show(requireActivity().supportFragmentManager, null)
            }

            homeViewModel.navigateToFragment.observe(viewLifecycleOwner) {
                navigate(it)
            }

            homeViewModel.openWebView.observe(viewLifecycleOwner) { webViewData ->
                openWebView(webViewData)
            }
            homeViewModel.onUserIntent.observe(viewLifecycleOwner) { intent ->
                startActivity(intent)
            }
        }
    }

    override fun navigationTab() = NavigationItem.Home

    override fun navigationId() = R.id.navigation_home
}
