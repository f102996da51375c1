/*
 * Translates the integer codes reported by the view into BiometricResponse values and forwards
 * them to responseInterface, which the plugin sets through BiometricView.create. A success arrives
 * as Success.value (0), and every other code is treated as a BiometricPrompt error constant. It
 * also supplies the prompt's title and subtitle from string resources.
 */
package com.fendator.capacitor.plugin.Biometrics.presenter

import android.content.Context
import android.util.Log

import androidx.biometric.BiometricPrompt

import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.Biometrics.view.BiometricViewInterface
import com.fendator.capacitor.util.system.StringManager

class BiometricPresenter(val context: Context) : BiometricPresenterInterface {
    private val TAG: String = "Biometrics"
    var view: BiometricViewInterface? = null
    var responseInterface: BiometricsResponseInterface? = null

    /**
     * Each branch yields Unit through the elvis operator, so the when expression can be returned;
     * if no listener is set, the outcome is dropped silently.
     */
    override fun onPromptResponse(errorCode: Int) {
        Log.v(TAG, "onPromptResponse ($errorCode)")
        return when (errorCode) {
            BiometricPrompt.ERROR_HW_NOT_PRESENT,
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> responseInterface?.onError(BiometricResponse.BiometryNotAvailable) ?: Unit
            // A dismissal by the user, the negative button, a system cancel and ERROR_NO_SPACE are
            // all reported as UserCanceled.
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
            BiometricPrompt.ERROR_CANCELED,
            BiometricPrompt.ERROR_NO_SPACE -> responseInterface?.onError(BiometricResponse.UserCanceled) ?: Unit
            BiometricPrompt.ERROR_LOCKOUT,
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> responseInterface?.onError(BiometricResponse.BiometryLockout) ?: Unit
            BiometricPrompt.ERROR_NO_BIOMETRICS,
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
            BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> responseInterface?.onError(BiometricResponse.BiometryNotEnrolled) ?: Unit
            BiometricPrompt.ERROR_TIMEOUT,
            BiometricPrompt.ERROR_VENDOR -> responseInterface?.onError(BiometricResponse.AuthenticationFailed) ?: Unit
            // This branch works because 0 matches none of the error constants checked above it.
            BiometricResponse.Success.value -> responseInterface?.onAuthenticated() ?: Unit
            // every other code counts as a failed authentication
            else -> responseInterface?.onError(BiometricResponse.AuthenticationFailed) ?: Unit
        }
    }

    /**
     * The text is read through StringManager using the context passed at construction.
     */
    override fun getBiometricDialogTitle(): CharSequence =
        StringManager.getString(context, R.string.BiometricsAuthenticationDialogTitle)

    override fun getBiometricDialogSubtitle(): CharSequence =
        StringManager.getString(context, R.string.BiometricsBlockViewMessage)
}
