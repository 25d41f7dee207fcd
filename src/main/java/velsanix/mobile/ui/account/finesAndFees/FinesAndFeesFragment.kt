/*
 * Hosts the fines and fees Compose screen inside a view-binding fragment. onCreateView inflates
 * the generic compose layout and passes the navigation argument, which is the fees or null, to the
 * view model before returning the root. onViewCreated then sets FinesAndFeesView as the content
 * and pops the back stack each time the view model signals a back press. The three overrides
 * register the screen's navigation id, place it under the Profile tab and keep the bottom bar
 * visible.
 */
package velsanix.mobile.ui.account.finesAndFees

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
import velsanix.mobile.model.account.AccountSummaryFees
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.viewmodel.account.FinesAndFeesViewModel

/**
 * Fines and fees screen; its argument is the account summary's fees, null when none was loaded.
 */
class FinesAndFeesFragment :
    BindingFragment<GenericComposeFragmentBinding, AccountSummaryFees?>() {

    private val finesAndFeesViewModel: FinesAndFeesViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // This runs before onViewCreated sets the composable content, so the view model is already
        // seeded when FinesAndFeesView first reads its state.
        finesAndFeesViewModel.onStartup(argData)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                FinesAndFeesView(finesAndFeesViewModel)
            }
            // The observer is tied to viewLifecycleOwner, so it is removed with the view rather
            // than outliving it while the fragment sits on the back stack.
            finesAndFeesViewModel.onBackPress.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }
        }
    }

    override fun navigationId(): Int = R.id.navigation_fines_and_fees

    override fun navigationTab(): NavigationItem = NavigationItem.Profile

    override fun showBottomBar(): Boolean = true
}
