package velsanix.mobile.viewmodel.biometrics

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Wraps androidx.biometric: whether the device can sign in with a fingerprint, the system prompt,
 * and the system settings page where a fingerprint is enrolled.
 */
open class BiometricsWrapper(private val context: Context) {

    /**
     * Calls success(true) when a fingerprint is enrolled, failure() when the device has the
     * hardware but no fingerprint is enrolled yet, and success(false) when the device cannot sign
     * in with a fingerprint at all. The callbacks run on the calling thread.
     */
    open fun validateOrRegisterFingerprintSupport(
        success: (Boolean) -> Unit,
        failure: () -> Unit
    ) {
        when (BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> success(true)
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> failure()
            else -> success(false)
        }
    }

    /**
     * Opens the system page where the user enrolls a fingerprint.
     */
    open fun navigateToBiometricsSettings() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                BIOMETRIC_WEAK
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Shows the system fingerprint prompt over the fragment. onSuccess runs once the fingerprint
     * is accepted; onFailure when the prompt ends with an error or is cancelled.
     */
    open fun authenticate(
        fragment: Fragment,
        title: String,
        subtitle: String,
        negativeButtonText: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        val prompt = BiometricPrompt(
            fragment,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onFailure()
                }
            }
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(negativeButtonText)
                .setAllowedAuthenticators(BIOMETRIC_WEAK)
                .build()
        )
    }
}
