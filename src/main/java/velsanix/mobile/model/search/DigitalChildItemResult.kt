package velsanix.mobile.model.search

/**
 * One page of a digital title's parts, and how many parts there are.
 */
data class DigitalChildItemResult(val totalCount: Int, val childItems: List<DigitalChildItem>)
