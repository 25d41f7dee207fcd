package velsanix.mobile.network.search.response

import kotlinx.serialization.Serializable

/**
 * The search targets of a search policy.
 */
@Serializable
data class SearchTargetsResponse(val searchFields: List<TargetEntry>) {
    @Serializable
    data class TargetEntry(val searchTarget: SearchTarget)

    @Serializable
    data class SearchTarget(val id: String)
}

/**
 * The fields of a search target, or every field with its label.
 */
@Serializable
data class SearchFieldsResponse(val searchFields: List<FieldEntry>) {
    @Serializable
    data class FieldEntry(val id: String, val name: String)
}

/**
 * The search limits of a search policy.
 */
@Serializable
data class SearchLimitsResponse(val activeLimits: List<LimitEntry>) {
    @Serializable
    data class LimitEntry(val key: Int, val defaultName: String)
}
