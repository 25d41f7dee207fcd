package velsanix.mobile.model.account

import kotlinx.serialization.Serializable

/**
 * Counts of the patron's checkouts (and how many are overdue) and holds (and how many are ready
 * for pickup), with their fines and fees.
 */
@Serializable
data class AccountSummary(
    val checkoutsCount: Int,
    val overdueCount: Int,
    val holdsCount: Int,
    val availableHoldsCount: Int,
    val fees: AccountSummaryFees?
)
