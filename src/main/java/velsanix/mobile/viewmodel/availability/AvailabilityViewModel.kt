/*
 * Turns availability-screen actions into one-shot LiveEvent emissions for the screen to observe.
 * onStartup should run first: it posts the item availability and keeps the search result, and
 * onPlaceHoldClick later bundles these with an optional copy into hold details. Back and login
 * clicks only post Unit signals.
 */
package velsanix.mobile.viewmodel.availability

import android.app.Application

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LiveData

import com.hadilq.liveevent.LiveEvent

import velsanix.mobile.model.account.PlacePhysicalHoldDetails
import velsanix.mobile.model.discover.SearchResultItemAvailability
import velsanix.mobile.model.search.AvailabilityCopy
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.states.PatronState
import velsanix.mobile.viewmodel.BaseViewModel

open class AvailabilityViewModel(application: Application, patronState: PatronState) :
    BaseViewModel(application) {
    private var searchResult: SearchResult? = null

    private val _onBackPressed = LiveEvent<Unit>()
    val onBackPressed: LiveData<Unit> = _onBackPressed

    private val _openLoginSheet = LiveEvent<Unit>()
    val openLoginSheet: LiveData<Unit> = _openLoginSheet

    private val _itemAvailability = LiveEvent<ItemAvailability>()
    val itemAvailability: LiveData<ItemAvailability> = _itemAvailability

    private val _onPlaceHold = LiveEvent<PlacePhysicalHoldDetails>()
    val onPlaceHold: LiveData<PlacePhysicalHoldDetails> = _onPlaceHold

    val isLoggedIn: MutableState<Boolean> = patronState.isLoggedIn()

    /**
     * A null argument or null field leaves the earlier availability or search result in place.
     */
    fun onStartup(data: SearchResultItemAvailability?) {
        data?.itemAvailability?.let { _itemAvailability.postValue(it) }
        data?.searchResult?.let { searchResult = it }
    }

    open fun onBackClick() {
        _onBackPressed.postValue(Unit)
    }

    open fun onLoginClick() {
        _openLoginSheet.postValue(Unit)
    }

    /**
     * Without a copy argument, copy is null; the availability is the last value set on
     * _itemAvailability, or null if none was set yet.
     */
    open fun onPlaceHoldClick(copy: AvailabilityCopy? = null) {
        _onPlaceHold.postValue(PlacePhysicalHoldDetails(
            searchResult, _itemAvailability.value, copy
        ))
    }
}
