package velsanix.mobile.viewmodel.discover

import velsanix.mobile.model.search.SearchField
import velsanix.mobile.viewmodel.BaseViewModel

// Merges the search fields of all targets after the default one, dropping duplicate ids.
internal class SearchFieldsFromTargetsCallback(
    private val onSuccess: (List<SearchField>) -> Unit,
    private val viewModel: SearchFieldsViewModel,
) : (List<BaseViewModel.ApiResult>) -> Unit {
    override fun invoke(result: List<BaseViewModel.ApiResult>) {
        // Results with null data are skipped; data that is not a list throws.
        val targets: List<List<SearchField>> = result.filter { it.data != null }.map {
            (it.data as? List<SearchField>)!!
        }
        // The default comes first and keeps its place: default id kw with targets [kw, ti] and [ti]
        // gives kw, ti.
        val searchFields: List<SearchField> = (listOf(viewModel.defaultSearchBy) + targets.flatten()).distinctBy { it.id }
        onSuccess(searchFields)
    }
}
