package velsanix.mobile.viewmodel.discover

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import org.koin.core.component.inject

import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.search.SearchField
import velsanix.mobile.model.search.SearchLimit
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * The search fields, their translated labels and the search limits that the criteria sheet offers.
 * Activity-scoped, so Discover and item details read the lists loaded once. The lists hold their
 * last value (they are not one-shot events), so a screen can read them when it is created.
 */
open class SearchFieldsViewModel(
    application: Application,
    patronState: PatronState,
    private val appPrefs: AppPrefs,
) : BaseViewModel(application) {

    private val searchRepository: SearchRepository by inject()

    /**
     * Searches every field: SearchRepository sends the query unchanged for the "default" id.
     */
    val defaultSearchBy = SearchField(
        id = "default",
        value = application.getString(R.string.discover_search_criteria_fields_default)
    )

    // The default field first, then the fields of every search target
    private val _searchFields = MutableLiveData<List<SearchField>>()
    val searchFields: LiveData<List<SearchField>> = _searchFields

    // Every field with its label in the display language, to label the fields of a title
    private val _searchFieldTranslationList = MutableLiveData<List<SearchField>>()
    val searchFieldTranslationList: LiveData<List<SearchField>> = _searchFieldTranslationList

    private val _searchLimits = MutableLiveData<List<SearchLimit>>()
    val searchLimits: LiveData<List<SearchLimit>> = _searchLimits

    val brandColor
        get() = appPrefs.appConfig.brandColor

    /**
     * The limit the criteria sheet shows while none has been chosen: the configured default limit,
     * else the first one. Null while no limits are loaded.
     */
    val defaultSearchLimit: SearchLimit?
        get() = searchLimits.value?.let { limits ->
            limits.find { it.key == appPrefs.appConfig.defaultSearchLimit } ?: limits.firstOrNull()
        }

    init {
        getSearchFields()
        getFieldTranslations()
        getSearchLimits()
    }

    /**
     * Loads the fields of every search target. When the targets cannot be read, only the default
     * field is offered.
     */
    fun getSearchFields() {
        viewModelScope.launch(dispatchIO) {
            var targetIds: List<String> = emptyList()
            apiCall({ searchRepository.getSearchTargetIds() }, { targetIds = it }, { })
            merge(
                { targetIds.map { searchRepository.getSearchFields(it, false) } },
                SearchFieldsFromTargetsCallback({ _searchFields.postValue(it) }, this@SearchFieldsViewModel)
            )
        }
    }

    fun getFieldTranslations() {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { searchRepository.getSearchFields(null, true) },
                { _searchFieldTranslationList.postValue(it) },
                { }
            )
        }
    }

    fun getSearchLimits() {
        viewModelScope.launch(dispatchIO) {
            apiCall({ searchRepository.getSearchLimits() }, { _searchLimits.postValue(it) }, { })
        }
    }
}
