package velsanix.mobile.model.account

import kotlinx.serialization.Serializable

/**
 * The patron's unpaid fines and fees: the total owed (null when nothing is owed), its currency
 * code and how many fines make it up.
 */
@Serializable
data class AccountSummaryFees(
    val fees: Double?,
    val currency: String?,
    val totalCount: Int
)
