/*
 * Hosts CheckoutsView in a generic compose binding, with CheckoutsViewModel driving navigation
 * through two LiveData streams. onBackPress pops the back stack, and navigateToFragment is passed
 * to navigate. onCreateView inflates the binding and starts the view model with argData before it
 * returns the root. onViewCreated then sets the compose content and registers both observers.
 */
package velsanix.mobile.ui.account.checkouts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.viewmodel.account.CheckoutsViewModel

/**
 * The patron's checkouts; the argument, when given, picks the digital (true) or physical (false) list.
 */
class CheckoutsFragment : BindingFragment<GenericComposeFragmentBinding, Boolean?>() {

    private val checkoutsViewModel: CheckoutsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Must run before binding.root is read on the return below.
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // Also runs on return from a checkout's details, where a renewal or return reloads the list.
        checkoutsViewModel.onStartup(argData)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                CheckoutsView(checkoutsViewModel)
            }
            // The observers are bound to viewLifecycleOwner, so they stop when the view is
            // destroyed and are registered again for each new view.
            checkoutsViewModel.onBackPress.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }
            checkoutsViewModel.navigateToFragment.observe(viewLifecycleOwner) {
                navigate(it)
            }
        }
    }

    /**
     * This fragment's destination id, the Profile bottom tab it belongs to, and a visible bottom
     * bar.
     */
    override fun navigationId(): Int = R.id.navigation_checkouts

    override fun navigationTab(): NavigationItem = NavigationItem.Profile

    override fun showBottomBar(): Boolean = true
}
