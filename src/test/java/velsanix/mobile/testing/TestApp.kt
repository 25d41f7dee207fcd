package velsanix.mobile.testing

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.net.BindException
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import velsanix.mobile.R
import velsanix.stubserver.LibraryServer

/**
 * Shared set-up of the app's Robolectric tests, as a rule: `@get:Rule val app = TestApp()`.
 *
 * Before each test the stand-in library server runs in-process on the port R.string.apiBaseUrl
 * names (started once and kept for the whole run, so what one test changes on it stays). Koin is
 * the one the app's Application started with all its modules; it is stopped after each test, so
 * the next test's Application can start it again.
 */
class TestApp : ExternalResource() {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        if (server == null) {
            try {
                server = LibraryServer.start(Uri.parse(context.getString(R.string.apiBaseUrl)).port)
            } catch (_: BindException) {
                // Already served by a server that another test sandbox of this run started.
            }
        }
    }

    override fun after() {
        stopKoin()
    }

    /** An instance from the app's Koin, e.g. `app.get<SearchRepository>()`. */
    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    companion object {
        /** The server this test sandbox started, with its Store; null if another one serves the port. */
        var server: LibraryServer.Running? = null
            private set
    }
}
