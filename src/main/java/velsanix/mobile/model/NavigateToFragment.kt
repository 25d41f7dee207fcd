package velsanix.mobile.model

import kotlin.reflect.KClass

import velsanix.mobile.androidwrappers.BindingFragment

/**
 * Data class to wrap a fragment that is ready to be navigated to
 * @param dest Class that extends [BindingFragment] that T is constrained to
 * @param data An object to send to the fragment
 */
data class NavigateToFragment<T : BindingFragment<*, V>, V>(val dest: KClass<T>, val data: V)
