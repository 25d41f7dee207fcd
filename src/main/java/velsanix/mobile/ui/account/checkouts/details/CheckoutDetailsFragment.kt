/*
 * Hosts the checkout detail screen by inflating a generic Compose container and drawing
 * CheckoutDetailsView inside it. The Checkout received as argData goes to CheckoutDetailViewModel
 * when the view is created. The view model then drives the fragment through two events: one pops
 * the back stack and one starts an Intent. The fragment also tells the BindingFragment base its
 * navigation destination, its Profile tab and that the bottom bar is shown.
 */
package velsanix.mobile.ui.account.checkouts.details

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
import velsanix.mobile.model.account.Checkout
import velsanix.mobile.ui.bottomMenu.NavigationItem
import velsanix.mobile.viewmodel.account.CheckoutDetailViewModel

class CheckoutDetailsFragment :
    BindingFragment<GenericComposeFragmentBinding, Checkout>() {

    private val checkoutDetailViewModel: CheckoutDetailViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        inflate { GenericComposeFragmentBinding.inflate(inflater, container, false) }

        // Called before the view is returned, so the view model already holds the checkout when
        // CheckoutDetailsView first composes in onViewCreated.
        checkoutDetailViewModel.onStartup(argData)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        withBinding {
            composeView.compose {
                CheckoutDetailsView(checkoutDetailViewModel)
            }

            // Tied to viewLifecycleOwner, so these observers stop once the view is destroyed.
            checkoutDetailViewModel.onBackPress.observe(viewLifecycleOwner) {
                findNavController().popBackStack()
            }

            checkoutDetailViewModel.onUserIntent.observe(viewLifecycleOwner) { intent ->
                startActivity(intent)
            }
        }
    }

    override fun navigationId(): Int = R.id.navigation_checkout_detail

    override fun navigationTab(): NavigationItem = NavigationItem.Profile

    override fun showBottomBar(): Boolean = true
}
