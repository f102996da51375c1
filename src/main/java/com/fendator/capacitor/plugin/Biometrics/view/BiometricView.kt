/*
 * Builds and shows an androidx BiometricPrompt and forwards its callbacks to a presenter as
 * integer codes. create wires a view, a BiometricPresenter and an optional listener together.
 * showBiometricDialog reads the dialog text from the presenter and starts authentication. The
 * callback passes an error's code unchanged, passes Success.value on success and passes
 * ERROR_UNABLE_TO_PROCESS on a rejected attempt, and the presenter maps each code onward.
 */
package com.fendator.capacitor.plugin.Biometrics.view

import android.app.Activity
import android.util.Log
import android.widget.Toast

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.plugin.Biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.Biometrics.presenter.BiometricPresenter
import com.fendator.capacitor.plugin.Biometrics.presenter.BiometricPresenterInterface
import com.fendator.capacitor.plugin.Biometrics.presenter.BiometricsResponseInterface

class BiometricView(val activity: BridgeActivity) : BiometricViewInterface {
    private val TAG: String = "BiometricsView"
    var presenter: BiometricPresenterInterface? = null

    companion object {
        /**
         * Use this factory: a view constructed directly has a null presenter, so
         * showBiometricDialog would throw at the first non-null assertion.
         */
        fun create(activity: BridgeActivity, response: BiometricsResponseInterface? = null): BiometricView {
            val biometricView = BiometricView(activity)
            val presenter = BiometricPresenter(activity)
            presenter.responseInterface = response
            biometricView.presenter = presenter
            return biometricView
        }
    }

    override fun showBiometricDialog() {
        Log.v(TAG, "showBiometricDialog")
        // Allowing DEVICE_CREDENTIAL alongside BIOMETRIC_WEAK lets the user fall back to the
        // screen-lock credential. With that combination the builder must not be given negative
        // button text.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(presenter!!.getBiometricDialogTitle())
            .setSubtitle(presenter!!.getBiometricDialogSubtitle())
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .setConfirmationRequired(false)
            .build()

        // Callbacks run on the main executor, so the presenter and plugin callbacks execute on the
        // main thread.
        BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            createAuthCallback(activity)
        ).authenticate(promptInfo)
    }

    fun createAuthCallback(activity: Activity): BiometricPrompt.AuthenticationCallback {
        return object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Log.v(TAG, "authentication error: $errorCode $errString")
                // The presenter does the mapping; errString is only logged.
                presenter?.onPromptResponse(errorCode)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Log.v(TAG, "authentication succeeded")
                presenter?.onPromptResponse(BiometricResponse.Success.value)
            }

            /**
             * Fires for each rejected attempt while the prompt stays open, so the pending call
             * resolves as failed on the first miss. AuthenticationFailed.value (1) would read as
             * ERROR_HW_UNAVAILABLE, so a code the presenter counts as failed is passed.
             */
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.v(TAG, "authentication failed")
                Toast.makeText(activity, "Authentication failed", Toast.LENGTH_SHORT).show()
                presenter?.onPromptResponse(BiometricPrompt.ERROR_UNABLE_TO_PROCESS)
            }
        }
    }
}
