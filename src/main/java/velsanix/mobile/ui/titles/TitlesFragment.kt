/*
 * Hosts the Titles compose screen in a generic compose binding, backed by a view model obtained
 * through Koin. Creating the view inflates the binding and runs the view model's startup step. The
 * view setup then renders the screen and reacts to two view model events: one opens the login
 * bottom sheet, the other navigates elsewhere. The overrides at the end supply the navigation id,
 * bottom bar visibility and tab.
 */
package velsanix.mobile.ui.titles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.koin.androidx.viewmodel.ext.android.viewModel
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.BaseBottomSheetFragment
import velsanix.mobile.androidwrappers.BindingFragment
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.databinding.GenericComposeFragmentBinding
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.ui.login.LoginSheetFragment
import velsanix.mobile.viewmodel.titles.TitlesViewModel

class TitlesFragment :
    BindingFragment<GenericComposeFragmentBinding, Unit>() {
    private val titlesViewModel: TitlesViewModel by viewModel()

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }
        // Runs on every view creation, so returning to this fragment triggers startup again on the
        // same view model.
        titlesViewModel.onStartup()
        return binding.root
    }

    override
    fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                Titles(
                    titlesViewModel
                )
            }
            // Observing with the view lifecycle owner drops these observers when the view is
            // destroyed, so a recreated view does not stack duplicates.
            titlesViewModel.openLoginSheet.observe(viewLifecycleOwner) {
                val activity = requireActivity()
                // The sheet is created through its no-arg constructor and shown without arguments
                val sheet: BaseBottomSheetFragment<Unit> =
                    LoginSheetFragment::class.java.getDeclaredConstructor().newInstance()
                sheet.argData = null
                // A null tag means the sheet cannot be looked up by tag afterwards.
                sheet.show(activity.supportFragmentManager, null)
            }
            titlesViewModel.navigateToFragment.observe(viewLifecycleOwner) {
                navigate(it)
            }
        }
    }

    override
    fun navigationId(): Int = R.id.navigation_titles

    override
    fun showBottomBar(): Boolean = true

    override
    fun navigationTab(): NavigationItem = NavigationItem.Titles
}
