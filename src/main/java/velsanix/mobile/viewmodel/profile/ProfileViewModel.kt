/*
 * Fetches the application logo through the repository in viewModelScope, stores it in preferences
 * and republishes it through a LiveEvent, while loadApplicationLogo pushes the already stored logo
 * at once. The onboarding flag and library name are read straight from preferences on each access.
 */
package velsanix.mobile.viewmodel.profile

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.viewmodel.BaseViewModel

open class ProfileViewModel(
    application: Application,
    private val profileRepository: ProfileRepository,
    private val appPrefs: AppPrefs
) : BaseViewModel(application) {

    private val _applicationLogo = LiveEvent<Bitmap>()
    val applicationLogo: LiveData<Bitmap>
        get() = _applicationLogo

    val onboardingShown: Boolean
        get() = appPrefs.onboardingShown

    fun saveApplicationLogo(appConfigKey: Int?) {
        viewModelScope.launch(dispatchIO) {
            apiCall(
                { profileRepository.requestApplicationLogo(appConfigKey) },
                { logo: Bitmap ->
                    appPrefs.applicationLogo = logo
                    // postValue is needed because this callback runs inside the launched
                    // coroutine, and the value sent is the one read back from preferences after
                    // storing.
                    _applicationLogo.postValue(appPrefs.applicationLogo)
                },
                // Failures are ignored; the previously stored logo stays in place.
                { }
            )
        }
    }

    fun loadApplicationLogo() {
        // Assigning value sets it synchronously, so this must be called from the main thread.
        _applicationLogo.value = appPrefs.applicationLogo
    }

    val libraryName: String get() = appPrefs.appConfig.libraryName
}
