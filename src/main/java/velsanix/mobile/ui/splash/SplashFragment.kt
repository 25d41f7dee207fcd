package velsanix.mobile.ui.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.navOptions
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.HomeState
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.home.HomeFragment
import velsanix.mobile.ui.onboarding.OnboardingFragment
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.profile.ProfileViewModel

/**
 * The start destination: refreshes the library's config and logo, then opens onboarding on the
 * first run and Home after that. The splash leaves the back stack.
 */
class SplashFragment : BindingFragment<GenericComposeFragmentBinding, Unit>() {

    // Shared with the activity's other screens, so the logo fetched here reaches Home's logo.
    private val patronConfigViewModel: PatronConfigViewModel by activityViewModel()
    private val profileViewModel: ProfileViewModel by activityViewModel()

    override fun navigationId(): Int = R.id.navigation_splash

    override fun navigationTab(): NavigationItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose { SplashView(profileViewModel) }

            // The config arrives whether the refresh worked or not (the stored one on failure).
            patronConfigViewModel.config.observe(viewLifecycleOwner) { config ->
                changeWindowStatusBarColor(config.brandColor)
                profileViewModel.saveApplicationLogo(config.key)
                val leaveSplash = navOptions { popUpTo(R.id.navigation_splash) { inclusive = true } }
                if (!profileViewModel.onboardingShown) {
                    navigate<OnboardingFragment, Unit>(Unit, leaveSplash)
                } else {
                    navigate<HomeFragment, HomeState>(HomeState(), leaveSplash)
                }
            }
        }
        patronConfigViewModel.getAppConfig()
    }
}
