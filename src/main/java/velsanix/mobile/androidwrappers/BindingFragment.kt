package velsanix.mobile.androidwrappers

import android.os.Bundle
import android.view.View

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.navOptions
import androidx.navigation.fragment.findNavController
import androidx.transition.TransitionInflater
import androidx.viewbinding.ViewBinding

import org.koin.android.ext.android.inject

import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.model.FragmentArgsState
import velsanix.mobile.model.HomeState
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.model.WebViewData
import velsanix.mobile.states.PatronState
import velsanix.mobile.ui.home.HomeFragment
import velsanix.mobile.ui.webView.WebViewSheetFragment

abstract class BindingFragment<T : ViewBinding, V> : Fragment(), FragmentBottomBarDelegate {

    private var _binding: T? = null
    /**
     * Throws before inflate() or after onDestroyView. withBinding skips its block in those cases
     * instead.
     */
    protected val binding get() = _binding!!

    val argsState: FragmentArgsState by inject()

    val patronState: PatronState by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.showBottomBar(showBottomBar())
        // Set every time a view is created, so the current tab follows the visible fragment.
        argsState.currentTab.value = navigationTab()
        // A stale session sends the user back to the home screen.
        patronState.staleSession.observe(viewLifecycleOwner) { stale ->
            if (stale) {
                val data = HomeState(showHeader = false, popToTop = true)
                // Reset at once (this runs on the main thread), so the stale value is not replayed
                // to the next fragment that observes, which would navigate home again.
                patronState.staleSession.value = false
                navigate<HomeFragment, HomeState>(
                    data = data,
                    navOptions { launchSingleTop = true }
                )
            }
        }
    }

    override fun onBackPressed() {
        (activity as? MainActivity)?.navController?.popBackStack()
    }

    /**
     * Hidden by default. Subclasses override this to show the bar.
     */
    override fun showBottomBar(): Boolean = false

    /**
     * Each read calls popArgsFor again, so read this once and keep the result.
     */
    val argData: V?
        get() = argsState.popArgsFor(navigationId()) as V?

    fun withBinding(delegate: T.() -> Unit) {
        _binding?.let(delegate)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun inflate(getBinding: () -> T) {
        _binding = getBinding()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.slide_right)
        exitTransition = inflater.inflateTransition(R.transition.fade)
    }

    fun changeWindowStatusBarColor(color: Color) {
        (activity as? MainActivity)?.window?.statusBarColor = color.toArgb()
    }

    /**
     * Drops an argument still waiting for [fragment]'s destination, so no later visit receives it.
     */
    fun clearArgData(fragment: FragmentBottomBarDelegate) {
        argsState.popArgsFor(fragment.navigationId())
    }

    /**
     * Returns to the previous destination.
     */
    fun navigateBack() {
        findNavController().popBackStack()
    }

    /**
     * Shows the page in the web view sheet, on the activity's fragment manager.
     */
    fun openWebView(data: WebViewData) {
        BaseBottomSheetFragment.show<WebViewSheetFragment, WebViewData>(requireActivity(), data)
    }

    // The destination's arguments are handed over through argsState, keyed by its navigation id.
    inline fun <reified F : BindingFragment<*, VAL>, reified VAL> navigate(
        data: VAL, navOptions: NavOptions? = null
    ) {
        // F needs a no-argument constructor. This instance is used only to read its navigationId.
        val dst = F::class.java.getDeclaredConstructor().newInstance()
        argsState.pushArgFor(dst.navigationId(), data)
        findNavController().navigate(dst.navigationId(), null, navOptions)
    }


    fun <T : BindingFragment<*, V>, V> navigate(
        nav: NavigateToFragment<T, V>, navOptions: NavOptions? = null
    ) {
        val dst = nav.dest.java.getDeclaredConstructor().newInstance()
        argsState.pushArgFor(dst.navigationId(), nav.data)
        findNavController().navigate(dst.navigationId(), null, navOptions)
    }
}
