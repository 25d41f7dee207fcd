package velsanix.mobile.viewmodel.login

/**
 * How the stored credentials are used on the login form: FULL logs in with them, PARTIAL only
 * fills in the borrower number, NONE leaves the form as it is.
 */
enum class AutoLoginType {
    NONE,
    PARTIAL,
    FULL
}
