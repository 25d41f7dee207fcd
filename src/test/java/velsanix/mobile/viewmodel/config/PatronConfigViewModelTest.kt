package velsanix.mobile.viewmodel.config

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runAndroidComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.webView.next
import velsanix.mobile.waitForTag

/**
 * Checks on the config refresh: a brand colour the app cannot parse keeps the stored colour;
 * a failed refresh re-posts the stored config, and the app starts with it, Home then showing the
 * bundled logo, as no logo is stored.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PatronConfigViewModelTest {
    @get:Rule
    val app = TestApp()

    private val prefs get() = app.get<AppPrefs>()

    @Test
    fun unparseableBrandColorKeepsTheStoredColor() {
        val north = runBlocking { app.get<PatronConfigRepository>().getLatestConfig("north").getOrThrow() }
        // The institution "east" sends the brand colour "river blue".
        prefs.appConfig = north.copy(owningInstitutionId = "east")
        val vm = app.get<PatronConfigViewModel>()
        val refreshed = next(vm.config) { vm.getAppConfig() }
        assertEquals("Riverton Eastside Branch", refreshed.libraryName)
        assertEquals(Color(0xFF2E7D32), refreshed.brandColor)
        assertEquals(refreshed, prefs.appConfig)
    }

    @Test
    fun failedRefreshStartsWithTheStoredConfigAndTheBundledLogo() {
        val stored = AppConfig.defaultAppConfig(app.context).copy(owningInstitutionId = "nowhere", libraryName = "Test Library")
        prefs.appConfig = stored
        prefs.onboardingShown = true
        runAndroidComposeUiTest<MainActivity> {
            waitForTag("home screen")
            onNodeWithText(app.context.getString(R.string.splash_greeting, "Test Library")).assertExists()
            assertEquals(stored, prefs.appConfig)
            assertNull(prefs.applicationLogo)
        }
    }
}
