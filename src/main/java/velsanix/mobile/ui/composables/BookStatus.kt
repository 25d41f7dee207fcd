package velsanix.mobile.ui.composables

/**
 * Where a hold stands, as the hold lists draw it (each status has its own icon in HoldItemsView).
 * UNKNOWN stands for any status the server reports that is not listed here.
 */
enum class BookStatus {
    AVAILABLE,
    SUSPENDED_AVAILABLE,
    IN_TRANSIT,
    TRANSIT,
    PLACED,
    SUSPENDED,
    CANCELLED,
    EXPIRED,
    EXPIRED_ONSHELF,
    FULFILLED,
    BEING_HELD,
    UNKNOWN
}
