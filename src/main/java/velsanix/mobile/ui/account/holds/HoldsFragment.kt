/*
 * Hosts the holds list Compose screen inside a view-binding fragment. onCreateView inflates the
 * generic compose layout and passes the optional digital or physical flag to the view model.
 * onViewCreated sets HoldsView as the content and wires two view-model events to navigation: a
 * back press pops the stack, and a destination request is handed to navigate. The overrides place
 * the screen under the Profile tab with the bottom bar shown.
 */
package velsanix.mobile.ui.account.holds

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
import velsanix.mobile.viewmodel.account.HoldsViewModel

/**
 * The patron's holds; the argument, when given, picks the digital (true) or physical (false) list.
 */
class HoldsFragment : BindingFragment<GenericComposeFragmentBinding, Boolean?>() {

    private val holdsViewModel: HoldsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // Also runs on return from a hold's details, where a changed hold reloads the list.
        holdsViewModel.onStartup(argData)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                HoldsView(holdsViewModel)
            }
            // Both observers use viewLifecycleOwner, so a recreated view attaches fresh observers
            // instead of stacking duplicates on the old ones.
            holdsViewModel.onBackPress.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }
            // The view model chooses the destination, for example a hold's details, and this
            // fragment only carries it out. The composable therefore never needs a NavController.
            holdsViewModel.navigateToFragment.observe(viewLifecycleOwner) {
                navigate(it)
            }
        }
    }

    override fun navigationId(): Int = R.id.navigation_holds

    override fun navigationTab(): NavigationItem = NavigationItem.Profile

    override fun showBottomBar(): Boolean = true
}
