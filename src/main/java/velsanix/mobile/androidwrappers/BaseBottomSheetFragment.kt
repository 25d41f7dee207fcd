/*
 * Provides a base bottom-sheet dialog fragment that shows a subclass's Compose content inside a
 * rounded card surface, opens fully expanded, and dismisses itself when the shared patron state
 * reports a stale session. Subclasses supply SheetContent and may override setupViewModels, which
 * receives argData before the view is built. show creates the sheet by reflection and sets argData
 * directly on it before showing. navigate instead pushes the destination's argument into the
 * shared argsState, keyed by the destination's navigation id, for that fragment to pop later.
 */
package velsanix.mobile.androidwrappers

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.koin.android.ext.android.inject

import velsanix.mobile.R
import velsanix.mobile.model.FragmentArgsState
import velsanix.mobile.model.NavigateToFragment
import velsanix.mobile.states.PatronState

/**
 * When isClosable is false, dragging is also disabled and the sheet cannot be cancelled, whatever
 * isDraggable says.
 */
abstract class BaseBottomSheetFragment<V>(
    private val isDraggable: Boolean = true,
    private val isClosable: Boolean = true,
    private val sheetShape: Shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
) : BottomSheetDialogFragment() {

    val argsState: FragmentArgsState by inject()
    val patronState: PatronState by inject()
    /**
     * Set by show before the sheet is shown; it stays null when the sheet is created some other
     * way.
     */
    var argData: V? = null

    private fun closeOnStaleSession() {
        // Unlike BindingFragment, this observer does not reset the flag, so it stays set for later
        // observers.
        patronState.staleSession.observe(viewLifecycleOwner) { stale ->
            if (stale) dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        closeOnStaleSession()
        // Runs before the Compose content is built, so view models exist when SheetContent first
        // composes.
        setupViewModels(argData)
        return ComposeView(requireContext()).apply {
            compose {
                Surface(
                    shape = sheetShape,
                    color = colorResource(id = R.color.backgroundCard),
                ) {
                    SheetContent()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Configured in the show listener, where the dialog's design_bottom_sheet view can be
        // looked up.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.let { sheet ->
                val behaviour = BottomSheetBehavior.from(sheet)
                // Peek height equals the full sheet height, so there is no half-collapsed stop
                // between expanded and hidden.
                behaviour.peekHeight = sheet.height
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED
                behaviour.isDraggable = isClosable && isDraggable
                this@BaseBottomSheetFragment.isCancelable = isClosable
                // The transparent container lets the rounded Surface corners show through.
                sheet.background = ColorDrawable(Color.Transparent.toArgb())
            }
        }
        return dialog
    }

    @Composable
    abstract fun SheetContent()

    open fun setupViewModels(args: V?) {}

    // The destination's arguments are handed over through argsState, keyed by its navigation id.
    inline fun <reified F : BindingFragment<*, VAL>, reified VAL> navigate(
        data: VAL, navOptions: NavOptions? = null
    ) {
        // Builds a throwaway instance only to read its navigationId, so F needs a no-argument
        // constructor.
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

    companion object {

        inline fun <reified F : BaseBottomSheetFragment<VAL>, reified VAL> show(
            activity: FragmentActivity, data: VAL
        ) {
            val dialog = F::class.java.getDeclaredConstructor().newInstance()
            // The argument travels on the instance here, not through argsState as in navigate.
            dialog.argData = data
            dialog.show(activity.supportFragmentManager, null)
        }
    }
}
