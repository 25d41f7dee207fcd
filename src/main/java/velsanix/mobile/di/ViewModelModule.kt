/*
 * Declares, as a Koin module, how each screen's view model is built, with constructor arguments
 * resolved from definitions elsewhere in the dependency graph. Each viewModel entry ties an
 * instance to the owner that requests it, so screens under the same owner get the same object
 * back. Two entries take a value from the caller at request time instead of from the graph. One
 * entry registers a shared helper that another view model receives.
 */
package velsanix.mobile.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.account.AccountViewModel
import velsanix.mobile.viewmodel.account.CheckoutDetailViewModel
import velsanix.mobile.viewmodel.account.CheckoutsViewModel
import velsanix.mobile.viewmodel.account.FinesAndFeesViewModel
import velsanix.mobile.viewmodel.account.HoldDetailViewModel
import velsanix.mobile.viewmodel.account.HoldsViewModel
import velsanix.mobile.viewmodel.account.PatronBarcodeViewModel
import velsanix.mobile.viewmodel.account.PlacePhysicalHoldsViewModel
import velsanix.mobile.viewmodel.account.SettingsViewModel
import velsanix.mobile.viewmodel.availability.AvailabilityViewModel
import velsanix.mobile.viewmodel.barcodeScanner.BarcodeScannerViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel
import velsanix.mobile.viewmodel.biometrics.BiometricsWrapper
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel
import velsanix.mobile.viewmodel.discover.checkout.CheckoutViewModel
import velsanix.mobile.viewmodel.discover.hold.PlaceDigitalHoldViewModel
import velsanix.mobile.viewmodel.home.HomeViewModel
import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel
import velsanix.mobile.viewmodel.library.LibraryDetailsViewModel
import velsanix.mobile.viewmodel.library.LibraryViewModel
import velsanix.mobile.viewmodel.login.LoginViewModel
import velsanix.mobile.viewmodel.onboarding.OnboardingViewModel
import velsanix.mobile.viewmodel.profile.ProfileViewModel
import velsanix.mobile.viewmodel.titles.TitlesViewModel
import velsanix.mobile.viewmodel.webView.WebViewViewModel

/**
 * Every get() looks up a dependency by its type only when that view model is first built, so a
 * missing definition fails on the first request and not when the module loads.
 */
internal val viewModelModule = module {
    // Requested without parameters: the login sheet, the discover screen and the scanners share
    // one instance through the activity.
    viewModel { BarcodeScannerViewModel(application = get()) }

    // A get() with no name takes its type from the constructor parameter in that position, so
    // these arguments keep working if the order changes as long as each parameter type has a
    // definition.
    viewModel { SearchViewModel(application = get(), get(), get(), get(), get()) }

    viewModel { ProfileViewModel(application = get(), profileRepository = get(), get()) }

    viewModel { LoginViewModel(application = get(), loginRepository = get(), profileRepository = get(), patronState = get(), institutionState = get(), appPrefs = get(), workManagerWrapper = get()) }

    // Callers must pass the Boolean with parametersOf when requesting. Otherwise creation fails.
    // An owner that already holds an instance gets that one back, and a new value passed later is
    // ignored.
    viewModel { (calledFromAccount: Boolean) ->
        BiometricsViewModel(calledFromAccount = calledFromAccount, application = get(), get())
    }

    // Declared as single, so the whole app shares one wrapper. SettingsViewModel below gets this
    // instance through get().
    single { BiometricsWrapper(context = get()) }

    viewModel { WebViewViewModel(application = get(), appPrefs = get()) }

    viewModel { ItemDetailsViewModel(application = get(), searchRepository = get(), enrichedContentRepository = get(), patronState = get()) }

    // PatronState comes from the caller here, while other entries take it from the graph with
    // get(). The fields view model therefore uses whichever instance the caller passes in.
    viewModel { (patronState: PatronState) ->
        SearchFieldsViewModel(application = get(), patronState = patronState, appPrefs = get())
    }

    viewModel { PatronConfigViewModel(application = get(), appPrefs = get(), patronConfigRepository = get()) }

    viewModel { AccountViewModel(application = get(), get(), appPrefs = get(), profileRepository = get()) }

    viewModel { SettingsViewModel(application = get(), appPrefs = get(), patronState = get(), loginRepository = get(), biometricsWrapper = get(), workManagerWrapper = get(), get()) }

    viewModel { OnboardingViewModel(application = get(), appPrefs = get(), profileRepository = get(), patronConfigRepository = get(), patronState = get()) }

    viewModel { LibraryViewModel(application = get(), libraryRepository = get(), appPrefs = get()) }

    viewModel { LibraryDetailsViewModel(application = get(), appPrefs = get()) }

    viewModel { HomeViewModel(application = get(), appPrefs = get(), patronState = get(), profileRepository = get(), get()) }

    viewModel { FinesAndFeesViewModel(application = get(), profileRepository = get()) }

    // The list and detail view models both take holdsState from the graph. They see the same
    // object only if that definition is a single.
    viewModel { HoldsViewModel(application = get(), profileRepository = get(), enrichedContentRepository = get(), imageRepository = get(), holdsState = get()) }

    viewModel { HoldDetailViewModel(application = get(), repository = get(), holdsState = get()) }

    // Follows the same pattern as holds: checkoutsState here and in CheckoutDetailViewModel is
    // shared only when its definition returns one instance.
    viewModel { CheckoutsViewModel(application = get(), profileRepository = get(), enrichedContentRepository = get(), imageRepository = get(), checkoutsState = get()) }

    viewModel { CheckoutDetailViewModel(application = get(), repository = get(), checkoutsState = get()) }

    viewModel { AvailabilityViewModel(application = get(), patronState = get()) }

    viewModel { CheckoutViewModel(application = get(), repository = get(), imageRepository = get()) }

    viewModel { PlaceDigitalHoldViewModel(application = get(), searchRepository = get()) }

    viewModel { PlacePhysicalHoldsViewModel(application = get(), profileRepository = get(), patronState = get(), institutionState = get(), appPrefs = get()) }

    viewModel { PatronBarcodeViewModel(application = get(), patronState = get()) }

    // The three unnamed get() calls are resolved by the parameter types at those positions.
    viewModel { TitlesViewModel(application = get(), patronState = get(), get(), get(), get()) }
}
