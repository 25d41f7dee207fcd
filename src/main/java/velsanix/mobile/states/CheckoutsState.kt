package velsanix.mobile.states

/**
 * State shared with the checkouts list. Setting [reloadList] to true makes the list reload the
 * next time it starts.
 */
data class CheckoutsState(var reloadList: Boolean = false)
