/*
 * A no-argument callback that reports one author value to ItemDetailsViewModel.onFieldClick, using
 * the AUTHOR entry of fieldNames as the field id.
 */
package velsanix.mobile.ui.discover.itemDetails

import velsanix.mobile.model.search.SearchResultField
import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel

private class AuthorClickAction(
    private val itemDetailsViewModel: ItemDetailsViewModel,
    val fieldNames: Map<FieldNames, String?>,
    val author: String
) : () -> Unit {
    /**
     * The field id is null when fieldNames has no AUTHOR entry; the author goes as the single list
     * value.
     */
    override fun invoke() = itemDetailsViewModel.onFieldClick(
        fieldId = fieldNames[FieldNames.AUTHOR],
        values = listOf(SearchResultField(null, author))
    )
}
