/*
 * Hosts one hold's details as a Compose screen inside a view-binding fragment. onCreateView
 * inflates the generic compose layout and passes the AccountHold argument to the view model before
 * returning the root. onViewCreated sets HoldDetailsView as the content and pops the back stack
 * when the view model signals a back press. The overrides register the detail navigation id under
 * the Profile tab, with the bottom bar shown.
 */
package velsanix.mobile.ui.account.holds.details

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
import velsanix.mobile.model.account.AccountHold
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.viewmodel.account.HoldDetailViewModel

/**
 * One hold's details; its argument is the hold.
 */
class HoldDetailsFragment : BindingFragment<GenericComposeFragmentBinding, AccountHold>() {

    private val holdDetailViewModel: HoldDetailViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // The hold is handed over before the content is set, so HoldDetailsView's first read of
        // hold already sees it.
        holdDetailViewModel.onStartup(argData)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                HoldDetailsView(holdDetailViewModel)
            }
            // This pop is the only way this fragment leaves the screen, and both the top bar's
            // back action and any view-model-triggered dismissal end here.
            holdDetailViewModel.onBackPress.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }
        }
    }

    override fun navigationId(): Int = R.id.navigation_hold_detail

    override fun navigationTab(): NavigationItem = NavigationItem.Profile

    override fun showBottomBar(): Boolean = true
}
