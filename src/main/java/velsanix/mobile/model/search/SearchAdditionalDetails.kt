package velsanix.mobile.model.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Every visible field of a title by field id, values in arrival order.
 */
class SearchAdditionalDetails(
    val details: MutableState<Map<String, List<SearchResultField>>> = mutableStateOf(emptyMap())
)
