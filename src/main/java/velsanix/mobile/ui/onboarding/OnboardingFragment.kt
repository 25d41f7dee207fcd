/*
 * Hosts the onboarding Compose screen and turns the onboarding view model's one-off events into
 * actions here: the login sheet, a search-settings reload, the status bar colour and the move to
 * Home. The view model is started in onCreateView. The content and all observers are attached in
 * onViewCreated, each bound to the view's lifecycle.
 */
package velsanix.mobile.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.navOptions
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.HomeState
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.home.HomeFragment
import velsanix.mobile.ui.login.LoginSheetFragment
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.onboarding.OnboardingViewModel

/**
 * First-run onboarding: the welcome page (log in or continue as guest), then the location page;
 * at the end Home, with onboarding off the back stack.
 */
class OnboardingFragment : BindingFragment<GenericComposeFragmentBinding, Unit>() {

    private val onboardingViewModel: OnboardingViewModel by viewModel()
    /**
     * Activity-scoped, so other fragments of this activity get the same instance; patronState only
     * counts as a parameter when the activity holds no instance yet.
     */
    private val searchFieldsViewModel: SearchFieldsViewModel by activityViewModel {
        parametersOf(patronState)
    }

    override fun navigationId(): Int = R.id.navigation_onboarding

    override fun navigationTab(): NavigationItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // Runs each time the view is created, so it runs again whenever the fragment's view is
        // rebuilt.
        onboardingViewModel.onStartup()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose { OnboardingView(onboardingViewModel) }

            // Bound to viewLifecycleOwner, so the observer goes away with the view, and
            // registering again on a new view does not stack duplicates.
            onboardingViewModel.showLoginSheet.observe(viewLifecycleOwner) {
                val loginSheet = LoginSheetFragment()
                loginSheet.argData = null
                loginSheet.show(requireActivity().supportFragmentManager, null)
            }
            onboardingViewModel.updateSearchFields.observe(viewLifecycleOwner) {
                // The home institution's config brings its own search policy.
                searchFieldsViewModel.getSearchFields()
                searchFieldsViewModel.getSearchLimits()
            }
            onboardingViewModel.updateStatusBarColor.observe(viewLifecycleOwner) { color ->
                changeWindowStatusBarColor(color)
            }
            onboardingViewModel.goHome.observe(viewLifecycleOwner) {
                // inclusive = true pops the onboarding entry itself too; without it, back from
                // Home would return to onboarding.
                navigate<HomeFragment, HomeState>(
                    HomeState(),
                    navOptions { popUpTo(R.id.navigation_onboarding) { inclusive = true } }
                )
            }
        }
    }
}
