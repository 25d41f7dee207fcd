package velsanix.mobile.viewmodel.login

/**
 * State of the login form's button: ENABLED once the credentials are valid, LOADING while a login
 * request runs, DISABLED otherwise.
 */
enum class LoginButtonState {
    ENABLED,
    DISABLED,
    LOADING
}
