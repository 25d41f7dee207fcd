/*
 * Fetches the app config for the stored owning institution on the IO dispatcher and publishes it
 * through config as a one-shot event.
 */
package velsanix.mobile.viewmodel.config

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent

import kotlinx.coroutines.launch

import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.viewmodel.BaseViewModel

open class PatronConfigViewModel(
    application: Application, private val appPrefs: AppPrefs,
    private val patronConfigRepository: PatronConfigRepository,
) : BaseViewModel(application) {
    private val _config = LiveEvent<AppConfig>()
    val config: LiveData<AppConfig> = _config

    /**
     * Reads appPrefs on every access, so after a successful fetch it returns the new config.
     */
    val appConfig: AppConfig get() = appPrefs.appConfig

    // Fetches the latest config, stores it and falls back to the stored one on failure.
    fun getAppConfig() {
        viewModelScope.launch(dispatchIO) {
            // The request uses the institution id from the stored config; the failure branch
            // reposts that stored config unchanged.
            apiCall(
                { patronConfigRepository.getLatestConfig(appConfig.owningInstitutionId) },
                { result -> appPrefs.appConfig = result; _config.postValue(result) },
                { _config.postValue(appPrefs.appConfig) })
        }
    }
}
