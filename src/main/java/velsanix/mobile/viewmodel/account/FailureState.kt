/*
 * Lists the failure kinds for returns, renewals and generic errors, plus Hidden.
 */
package velsanix.mobile.viewmodel.account

enum class FailureState {
    ReturnError,
    RenewError,
    GenericError,
    Hidden
}
