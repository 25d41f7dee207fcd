/*
 * Typed preferences over a PreferenceDataSaver: each property turns its value into a primitive
 * stored under one of the companion keys and turns it back on read. Enums are stored by ordinal,
 * credentials and config as JSON strings, and the logo as a Base64-encoded PNG. Every property
 * goes through the open get/put helpers, which delegate straight to the data saver, so nothing is
 * cached here and each read decodes afresh.
 */
package velsanix.mobile.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream

import kotlinx.serialization.json.Json

import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.config.AppConfig
import velsanix.mobile.utils.ExceptionLogger
import velsanix.mobile.viewmodel.biometrics.BiometricsViewModel.FingerprintRequestStatus

open class AppPrefs(
    private val dataSaver: PreferenceDataSaver,
    private val context: Context
) {
    companion object {
        const val SHARED_PREFS_NAME = "velsanix.mobile.utils.prefs"
        const val LOGIN_CREDENTIALS = "LOGIN_CREDENTIALS"
        const val APP_CONFIG = "APP_CONFIG"
        const val ONBOARDING_SHOWN = "ONBOARDING_SHOWN"
        const val APP_LOGO = "APP_LOGO"
        const val FINGERPRINT_STATUS = "FINGERPRINT_STATUS"
    }

    /**
     * Stored as the enum ordinal, so reordering the FingerprintRequestStatus constants changes
     * what a saved value means.
     */
    var fingerprintRequestStatus: FingerprintRequestStatus
        get() {
            val statusPosition = getInt(
                FINGERPRINT_STATUS,
                FingerprintRequestStatus.NEVER_ASKED.ordinal
            )

            // An ordinal with no matching constant, such as 7 saved when fewer constants exist,
            // falls back to NEVER_ASKED instead of throwing.
            return FingerprintRequestStatus.values()
                .find { it.ordinal == statusPosition }
                ?: FingerprintRequestStatus.NEVER_ASKED
        }
        set(value) {
            putInt(FINGERPRINT_STATUS, value.ordinal)
        }

    var loginCredentials: LoginCredentials?
        get() {
            var credentials: LoginCredentials? = null
            val credentialsStr = getString(LOGIN_CREDENTIALS, null)

            if (credentialsStr != null) {
                // Malformed or incompatible JSON is logged and yields null, the same as having no
                // stored credentials.
                credentials = try {
                    Json.decodeFromString(
                        LoginCredentials.serializer(),
                        credentialsStr
                    )
                } catch (e: Exception) {
                    ExceptionLogger.error(e)
                    null
                }
            }

            return credentials
        }
        set(value) {
            // Assigning null writes a null string, so the getter returns null afterwards.
            val credentials: String? = if (value != null) Json.encodeToString(
                LoginCredentials.serializer(),
                value
            ) else null
            putString(LOGIN_CREDENTIALS, credentials)
        }

    var appConfig: AppConfig
        get() {
            var config: AppConfig? = null
            val configStr = getString(APP_CONFIG, null)

            if (configStr != null) {
                config = try {
                    Json.decodeFromString(
                        AppConfig.serializer(),
                        configStr
                    )
                } catch (e: Exception) {
                    ExceptionLogger.error(e)
                    null
                }
            }

            // The default is rebuilt from context on every read that finds nothing usable and is
            // never written back.
            return if (config != null) config else AppConfig.defaultAppConfig(context)
        }
        set(value) {
            putString(
                APP_CONFIG, Json.encodeToString(
                    AppConfig.serializer(),
                    value
                )
            )
        }

    var onboardingShown: Boolean
        get() = getBool(ONBOARDING_SHOWN, false)
        set(value) {
            putBool(ONBOARDING_SHOWN, value)
        }

    var applicationLogo: Bitmap?
        get() = getBitmap(APP_LOGO)
        set(value) {
            putBitmap(APP_LOGO, value)
        }

    open fun putBitmap(key: String, value: Bitmap?) {
        if (value != null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument 100 has no effect and the logo round-trips
            // without loss.
            value.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            // Base64 turns the bytes into text because the helpers here only offer string, int and
            // boolean storage.
            putString(key, Base64.encodeToString(byteArray, Base64.DEFAULT))
        } else {
            putString(key, null)
        }
    }

    open fun getBitmap(key: String): Bitmap? {
        getString(key)?.let {
            val decodedBytes = Base64.decode(it, Base64.DEFAULT)
            // If the stored bytes are not a decodable image, decodeByteArray returns null, which
            // is passed through.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
        return null
    }

    /**
     * These open helpers are the only path to the data saver, so overriding them in a subclass
     * redirects every property above.
     */
    open fun getInt(key: String, defVal: Int = 0): Int {
        return dataSaver.getInt(key, defVal)
    }

    open fun putInt(key: String, value: Int) {
        dataSaver.putInt(key, value)
    }

    open fun getBool(key: String, defVal: Boolean = false): Boolean {
        return dataSaver.getBool(key, defVal)
    }

    open fun putBool(key: String, value: Boolean) {
        dataSaver.putBool(key, value)
    }

    open fun getString(key: String, defVal: String? = null): String? {
        return dataSaver.getString(key, defVal)
    }

    open fun putString(key: String, value: String?) {
        dataSaver.putString(key, value)
    }
}
