package velsanix.mobile.states

/**
 * CheckoutsState contains state specific to the `CheckoutsList`. Setting `reloadList` to true
 * marks the `CheckoutList` for reloading.
 */
data class CheckoutsState(var reloadList: Boolean = false)
