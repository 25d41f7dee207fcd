/*
 * Hosts the item details screen as a Compose view inside a bound fragment, shown under the
 * Discover tab with the bottom bar visible. During onCreateView it inflates the binding. It then
 * hands the argument SearchResult, the current search fields and their translations to
 * ItemDetailsViewModel.onStartup. The search fields and translations come from the activity-scoped
 * SearchFieldsViewModel. Once the view exists, it renders ItemDetails and turns each event the
 * view model emits into navigation or a bottom sheet.
 */
package velsanix.mobile.ui.discover.itemDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.ui.account.holds.placehold.PlacePhysicalHoldSheetFragment
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.discover.hold.PlaceDigitalHoldSheetFragment
import velsanix.mobile.ui.login.LoginSheetFragment
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel

class ItemDetailsFragment : BindingFragment<GenericComposeFragmentBinding, SearchResult>() {

    override fun navigationId(): Int = R.id.navigation_item_detail
    override fun showBottomBar(): Boolean = true

    override fun navigationTab(): NavigationItem = NavigationItem.Discover

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // This must run before binding.root is returned below, since the root only exists after
        // inflation.
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // The search fields and translations are read once at this call. Later changes to them are
        // not passed on until the view is created again.
        itemDetailsViewModel.onStartup(
            argData,
            searchFieldsViewModel.searchFields.value,
            searchFieldsViewModel.searchFieldTranslationList.value
        )

        return binding.root
    }

    /**
     * The instance is shared with the activity, so search fields loaded elsewhere are visible
     * here. patronState is only used as a Koin parameter when the instance is first created.
     */
    private val searchFieldsViewModel: SearchFieldsViewModel by activityViewModel { parametersOf(patronState) }
    /**
     * This instance is fragment-scoped, unlike the search fields model above, so each fragment
     * instance gets its own item state.
     */
    private val itemDetailsViewModel: ItemDetailsViewModel by viewModel()

    private val patronConfigViewModel: PatronConfigViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {


            composeView.compose {
                ItemDetails(itemDetailsViewModel, patronConfigViewModel)
            }

            // Each observer is bound to viewLifecycleOwner, so it is removed when the view is
            // destroyed and registered again on the next onViewCreated.
            itemDetailsViewModel.onBackPressed.observe(viewLifecycleOwner) {
                clearArgData(this@ItemDetailsFragment)
                navigateBack()
            }

            itemDetailsViewModel.navigateToFragment.observe(viewLifecycleOwner) {
                navigate(it)
            }

            // The login sheet takes no payload, so Unit is passed as its argument.
            itemDetailsViewModel.openLoginSheet.observe(viewLifecycleOwner) {
                BaseBottomSheetFragment.show<LoginSheetFragment, Unit>(requireActivity(), Unit)
            }

            // The value emitted by the view model is passed straight to the sheet as its
            // PlacePhysicalHoldDetails argument.
            itemDetailsViewModel.onPlacePhysicalHold.observe(viewLifecycleOwner) { itemDetail ->
                BaseBottomSheetFragment.show<PlacePhysicalHoldSheetFragment, PlacePhysicalHoldDetails>(requireActivity(), itemDetail)
            }

            itemDetailsViewModel.openCheckoutSheet.observe(viewLifecycleOwner) {
                // The availability may be null if it has not loaded yet; the search result rides along in it.
                BaseBottomSheetFragment.show<CheckOutSheetFragment, SearchResultItemAvailability>(requireActivity(), it)
            }

            // Digital holds receive a SearchResultItemAvailability, the same type as checkout,
            // rather than the physical hold details type.
            itemDetailsViewModel.onPlaceDigitalHold.observe(viewLifecycleOwner) { itemDetail ->
                BaseBottomSheetFragment.show<PlaceDigitalHoldSheetFragment, SearchResultItemAvailability>(requireActivity(), itemDetail)
            }

        }
    }
}
