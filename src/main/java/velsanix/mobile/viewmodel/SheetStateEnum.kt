package velsanix.mobile.viewmodel

/**
 * Where a bottom sheet driven by a view model stands: OPENING and CLOSING while its animation
 * runs, OPEN and CLOSED once it has settled.
 */
enum class SheetStateEnum {
    OPENING,
    OPEN,
    CLOSING,
    CLOSED
}
