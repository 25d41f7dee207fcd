package velsanix.mobile.androidwrappers

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel as koinActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel as koinViewModel

/**
 * A view model from Koin scoped to this fragment, created on first use.
 */
inline fun <reified T : ViewModel> Fragment.viewModel(): Lazy<T> = koinViewModel<T>()

/**
 * A view model from Koin scoped to the fragment's activity, so the fragments of that activity share
 * one instance.
 */
inline fun <reified T : ViewModel> Fragment.activityViewModel(): Lazy<T> = koinActivityViewModel<T>()
