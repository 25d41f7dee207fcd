package velsanix.mobile.viewmodel.account

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.network.login.repository.LoginRepository
import velsanix.mobile.testing.TestApp

/** Signs the app in as the patron, through the app's own LoginRepository. */
fun TestApp.login(number: String, pin: String) = runBlocking {
    get<LoginRepository>().performLogin(loginCredentials = LoginCredentials(number, pin)).getOrThrow()
}

/** Runs the main looper until [condition] holds, for at most ten seconds. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
