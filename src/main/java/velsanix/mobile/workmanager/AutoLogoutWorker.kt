package velsanix.mobile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Duration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import velsanix.mobile.network.CookieJarWrapper
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.states.PatronState

/**
 * Ends the patron's session [SESSION_LENGTH] after login: logs out on the server, forgets the
 * session cookie and marks the session stale, which sends the app back to Home. If nobody is
 * signed in any more (the patron logged out, or the app was restarted since), there is nothing to
 * end.
 */
class AutoLogoutWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params), KoinComponent {

    private val patronState: PatronState by inject()
    private val loginRepository: LoginRepository by inject()
    private val cookieJarWrapper: CookieJarWrapper by inject()

    override suspend fun doWork(): Result {
        if (patronState.isLoggedIn().value) {
            // The session ends on this device even if the server cannot be told.
            loginRepository.logout()
            cookieJarWrapper.clearCookies()
            patronState.markSessionStale()
        }
        return Result.success()
    }

    companion object {
        const val NAME = "AutoLogoutWorker"
        val SESSION_LENGTH: Duration = Duration.ofMinutes(30)
    }
}
