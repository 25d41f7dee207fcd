package velsanix.mobile.states

/**
 * State shared with the holds list. Setting [reloadList] to true makes the list reload the next
 * time it starts.
 */
data class HoldsState(var reloadList: Boolean = false)
