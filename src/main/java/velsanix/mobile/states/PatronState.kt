package velsanix.mobile.states

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import velsanix.mobile.model.PatronInfo
import velsanix.mobile.workmanager.AutoLogoutWorker
import velsanix.mobile.workmanager.WorkManagerWrapper

/**
 * The signed-in patron, shared by the whole app. [isLoggedIn] and [getPatronInfo] hand out the
 * same Compose state objects to every caller, so a login or logout shows on every screen.
 * [staleSession] turns true when the session ends without the patron logging out (the server no
 * longer knows it, or the auto-logout timer ran); fragments then go back to Home.
 */
class PatronState(isLoggedIn: Boolean, private val context: Context) {

    private val loggedIn: MutableState<Boolean> = mutableStateOf(isLoggedIn)

    private val patronInfo: MutableState<PatronInfo?> = mutableStateOf(null)

    val staleSession = MutableLiveData(false)

    fun isLoggedIn(): MutableState<Boolean> = loggedIn

    fun getPatronInfo(): MutableState<PatronInfo?> = patronInfo

    /**
     * Forgets the patron and reports the stale session. The auto-logout timer is cancelled, as
     * there is no session left for it to end. Only the first report counts: parallel calls that
     * all fail with 401 end one session.
     */
    fun markSessionStale() {
        if (!loggedIn.value) return
        loggedIn.value = false
        patronInfo.value = null
        WorkManagerWrapper(context).cancel(AutoLogoutWorker.NAME)
        staleSession.postValue(true)
    }
}
