package velsanix.mobile.ui.account

/**
 * The segments of the physical/digital switch on the holds and checkouts screens; [id] is the
 * segment's index.
 */
enum class SummaryItemToggle(val id: Int) {
    Physical(0),
    Digital(1)
}
