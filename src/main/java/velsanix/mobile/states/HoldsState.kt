package velsanix.mobile.states

/**
 * State for the holds list; reloadList starts false and is mutable.
 */
data class HoldsState(var reloadList: Boolean = false)
