/*
 * Hosts AvailabilityView in the generic compose layout and turns the view model's events into
 * navigation. Back pops the stack, a login request shows the login sheet, and a hold request opens
 * the physical hold sheet with the hold details. The view model is started from the fragment
 * argument in onCreateView, before the composable is attached in onViewCreated. Every observer
 * uses the view lifecycle owner, so each one stops when the view is destroyed.
 */
package velsanix.mobile.ui.discover.availability

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.ui.account.holds.placehold.PlacePhysicalHoldSheetFragment
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.login.LoginSheetFragment
import velsanix.mobile.viewmodel.availability.AvailabilityViewModel

/**
 * The copies of a physical title by library (the fragment argument), with a hold per copy.
 */
class AvailabilityFragment : BindingFragment<GenericComposeFragmentBinding, SearchResultItemAvailability>() {

    /**
     * Scoped to this fragment by Koin, so the view model outlives a recreated view. onStartup is
     * still called again on each onCreateView.
     */
    private val availabilityViewModel: AvailabilityViewModel by viewModel()

    override fun navigationId(): Int = R.id.navigation_availability
    /**
     * Marks the Discover tab as current while this screen shows.
     */
    override fun navigationTab(): NavigationItem = NavigationItem.Discover
    override fun showBottomBar(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // argData is the SearchResultItemAvailability handed to the fragment. Calling onStartup
        // here means that returning to this screen from the back stack starts the view model again
        // with the same data.
        availabilityViewModel.onStartup(argData)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose { AvailabilityView(availabilityViewModel) }

            availabilityViewModel.onBackPressed.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }
            // The login sheet gets a null argument and is shown on the activity's fragment manager
            // rather than a child manager of this fragment.
            availabilityViewModel.openLoginSheet.observe(viewLifecycleOwner) {
                val loginSheet = LoginSheetFragment()
                loginSheet.argData = null
                loginSheet.show(requireActivity().supportFragmentManager, null)
            }
            // The event carries the PlacePhysicalHoldDetails, which becomes the hold sheet's
            // argument.
            availabilityViewModel.onPlaceHold.observe(viewLifecycleOwner) { holdDetails ->
                BaseBottomSheetFragment.show<PlacePhysicalHoldSheetFragment, PlacePhysicalHoldDetails>(
                    requireActivity(),
                    holdDetails
                )
            }
        }
    }
}
