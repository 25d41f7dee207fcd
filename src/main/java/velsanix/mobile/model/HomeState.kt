package velsanix.mobile.model

/**
 * The Home screen's argument. Home is sent [popToTop] without its header when the session has gone
 * stale, so [expiredSession] (which shows the session-expired alert) follows [popToTop] unless
 * given. [showLoginSheet] opens the login sheet on arrival.
 */
data class HomeState(
    val showHeader: Boolean = true,
    val popToTop: Boolean = false,
    val showLoginSheet: Boolean = false,
    val expiredSession: Boolean = popToTop
)
