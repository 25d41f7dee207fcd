/*
 * Holds a named amount together with the currency code it is expressed in.
 */
package velsanix.mobile.model.account

data class AccountBlock(
    val name: String,
    val amount: Double,
    val currencyCode: String
)
