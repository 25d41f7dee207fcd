/*
 * Checks AppConfig.defaultAppConfig, which builds a configuration from the app's string and colour
 * resources. The expected values are read from those same resources, so most of the assertions fix
 * which resource feeds which field rather than the values themselves.
 */
package velsanix.mobile.model.config

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.R
import velsanix.mobile.testing.TestApp

/** The fallback: the configuration bundled in the app's packaged resources. */
@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @get:Rule
    val app = TestApp()

    @Test
    fun defaultAppConfigReadsThePackagedResources() {
        val context = app.context
        val config = AppConfig.defaultAppConfig(context)

        assertNull(config.key)
        assertTrue(config.allowGuestUsers && config.requirePin && config.allowResetPin)
        assertTrue(config.allowCreateAccount && config.barcodeLogin)
        // The key is kept as a string resource and parsed here; a value that is not a number would
        // throw NumberFormatException before any comparison.
        assertEquals(context.getString(R.string.locationPolicyKey).toInt(), config.locationPolicyKey)
        assertEquals(context.getString(R.string.sdInstitution), config.owningInstitutionId)
        assertEquals(Color(context.getColor(R.color.brandPrimary)), config.brandColor)
        // This fixes the packaged colour itself, so a change to the resource fails here even
        // though the assertion above it would still pass.
        assertEquals(0xFF1F5FA8.toInt(), context.getColor(R.color.brandPrimary))
    }
}
