/*
 * Shows the Discover search screen as Compose content inside a bound fragment and hands four Koin
 * view models to the Discover composable. While the view is being built, it seeds the search view
 * model with the navigation argument and the current search limits. Once the view exists, it
 * forwards events from that view model to the scanner, the web view host, the main activity and
 * the navigation controller. The observers are bound to viewLifecycleOwner, so they detach when
 * the fragment's view is destroyed.
 */
package velsanix.mobile.ui.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.discover.SearchForField
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.discover.itemDetails.ItemDetailsFragment
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel

class DiscoverFragment : BindingFragment<GenericComposeFragmentBinding, SearchForField?>() {
    /**
     * Obtained with activityViewModel, so the instance belongs to the hosting activity rather than
     * to this fragment.
     */
    private val barcodeScannerViewModel: BarcodeScannerViewModel by activityViewModel()
    private val searchViewModel: SearchViewModel by viewModel()
    private val patronConfigViewModel: PatronConfigViewModel by viewModel()
    /**
     * Activity-scoped; parametersOf hands patronState to the Koin definition when the instance is
     * created.
     */
    private val searchFieldsViewModel: SearchFieldsViewModel by activityViewModel { parametersOf(patronState) }

    override fun navigationId(): Int = R.id.navigation_discover
    override fun navigationTab(): NavigationItem? = NavigationItem.Discover
    override fun showBottomBar(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        inflate {
            GenericComposeFragmentBinding.inflate(inflater, container, false)
        }
        // Runs after inflate but before the Compose content is set in onViewCreated, so the search
        // state exists before Discover first composes. searchLimits is read once here as a
        // snapshot and is not observed, and argData may be null.
        searchViewModel.onStartup(
            searchForField = argData,
            searchLimitList = searchFieldsViewModel.searchLimits.value
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose(
                comp = {
                    Discover(
                        searchViewModel = searchViewModel,
                        searchFieldsViewModel = searchFieldsViewModel,
                        barcodeScannerViewModel = barcodeScannerViewModel,
                        patronConfigViewModel = patronConfigViewModel
                    )
                }
            )
            //Observers
            searchViewModel.onScanBarcode.observe(
                viewLifecycleOwner,
                { scanRequest -> findScanner().requestScan(scanRequest!!) }
            )
            // The ItemDetailsFragment instance is created only to read its navigationId.
            searchViewModel.onShowItemDetail.observe(
                viewLifecycleOwner,
                { result ->
                    val fragment = ItemDetailsFragment::class.java.getDeclaredConstructor().newInstance()
                    // The result is stored in argsState under the destination id, and navigate
                    // passes a null bundle, so the details screen must read its data from
                    // argsState.
                    argsState.pushArgFor(fragment.navigationId(), result)
                    findNavController().navigate(fragment.navigationId(), null, null)
                }
            )
            searchViewModel.openWebView.observe(
                viewLifecycleOwner,
                { webViewData ->
                    findWebViewResponse().showWebView(webViewData!!)

                }
            )
            // Lets the search flow hide or show the activity's bottom bar, overriding the
            // fragment's showBottomBar default of true.
            searchViewModel.onShowBottomBar.observe(
                viewLifecycleOwner,
                { shouldShow ->
                    findMainActivity().showBottomBar(shouldShow!!)
                }
            )
            searchViewModel.onSuccessiveSearchBack.observe(
                viewLifecycleOwner,
                {
                    // Each event pops one entry off the navigation back stack.
                    findNavController().popBackStack()
                }
            )
        }
    }

}
