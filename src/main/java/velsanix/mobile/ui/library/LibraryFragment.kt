/*
 * Hosts the library screen's Compose UI inside a fragment and turns view model events into
 * navigation. The compose view renders LibraryView. The fragment observes three LiveData streams:
 * one for details navigation, one for intents that start other activities, and one for bottom bar
 * visibility. The library view model belongs to this fragment, while the patron config view model
 * is shared with the activity.
 */
package velsanix.mobile.ui.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.library.details.LibraryDetailsFragment
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.library.LibraryViewModel

/**
 * The Library tab: the nearby libraries on a list or a map, with a name filter.
 */
class LibraryFragment : BindingFragment<GenericComposeFragmentBinding, Unit>() {

    /**
     * Koin scopes this view model to the fragment, so a new fragment instance gets a new one. The
     * config view model below is shared by the activity and its fragments.
     */
    private val libraryViewModel: LibraryViewModel by viewModel()
    private val patronConfigViewModel: PatronConfigViewModel by activityViewModel()

    override fun navigationId(): Int = R.id.navigation_library

    override fun navigationTab(): NavigationItem = NavigationItem.Library

    override fun showBottomBar(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflation must run first, because binding is read when the root view is returned.
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // Runs each time the view is created, including when the fragment's view is created again
        // after coming back from the back stack.
        libraryViewModel.onStartup()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose { LibraryView(libraryViewModel, patronConfigViewModel) }

            // The observers are tied to the view's lifecycle, so they stop when the view is
            // destroyed and a recreated view does not add duplicate observers.
            libraryViewModel.onShowLibraryDetails.observe(viewLifecycleOwner) {
                navigate<LibraryDetailsFragment, LibraryResult>(it)
            }
            libraryViewModel.onUserIntent.observe(viewLifecycleOwner) {
                startActivity(it)
            }
            // If the host activity is not MainActivity, the safe cast gives null and the request
            // is ignored.
            libraryViewModel.onShowBottomBar.observe(viewLifecycleOwner) {
                (activity as? MainActivity)?.showBottomBar(it)
            }
        }
    }
}
