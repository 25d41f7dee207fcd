package velsanix.mobile.ui.composables

/**
 * Adding a value breaks any exhaustive when over this enum.
 */
enum class ButtonIcon {
    BARCODE,
    CREATEACCOUNT,
    LOGIN,
    LOADING,
    CHECK,
    SQUARECHECK,
    EDIT,
    CLOSE,
    XCIRCLE,
    SEARCH,
    DOWNLOAD,
    FLIPBACKWARD,
    USER,
    DATAFLOW
}
