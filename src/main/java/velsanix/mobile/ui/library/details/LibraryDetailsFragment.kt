/*
 * Shows the details of one library inside the Library tab as a Compose screen, and carries out the
 * navigation and intents its view model asks for. The fragment passes its argument to
 * LibraryDetailsViewModel while the view is created. It then hosts LibraryDetailsView and turns
 * three view model LiveData events into fragment actions: going back, starting an intent and
 * opening a web view. All three observers are tied to the view lifecycle, so each newly created
 * view registers them again.
 */
package velsanix.mobile.ui.library.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.viewmodel.library.LibraryDetailsViewModel

/**
 * The details of one library (the fragment argument) under the Library tab.
 */
class LibraryDetailsFragment : BindingFragment<GenericComposeFragmentBinding, LibraryResult>() {

    private val libraryDetailsViewModel: LibraryDetailsViewModel by viewModel()

    override fun navigationId(): Int = R.id.navigation_library_detail

    override fun navigationTab(): NavigationItem = NavigationItem.Library

    override fun showBottomBar(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflation runs first, so binding.root below is this newly inflated layout.
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // The view model gets the library before the composable first reads it. This runs on every
        // onCreateView, so a recreated view starts the view model again with the same argument.
        libraryDetailsViewModel.onStartup(argData)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose { LibraryDetailsView(libraryDetailsViewModel) }

            libraryDetailsViewModel.onBackPressed.observe(viewLifecycleOwner) {
                onBackPressed()
            }
            // Null values are skipped, so only a real intent starts an activity.
            libraryDetailsViewModel.onUserIntent.observe(viewLifecycleOwner) { intent ->
                intent?.let { startActivity(it) }
            }
            // As with intents, only non-null data opens the web view.
            libraryDetailsViewModel.openWebView.observe(viewLifecycleOwner) { data ->
                data?.let { openWebView(it) }
            }
        }
    }
}
