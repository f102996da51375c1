/*
 * Checks how the presenter turns prompt result codes, 0 and BiometricPrompt's error constants,
 * into the BiometricResponse it reports. A recording interface keeps the last outcome, and each
 * code is fed in turn through onPromptResponse.
 */
package com.fendator.capacitor.plugin.Biometrics.presenter

import androidx.biometric.BiometricPrompt.*
import com.fendator.capacitor.plugin.Biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.Biometrics.model.BiometricResponse.*
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BiometricPresenterTest {
    // Robolectric creates App for each test in one JVM, and Firebase keeps its default app.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun promptCodesMapOntoResponses() {
        var last: BiometricResponse? = null
        val presenter = BiometricPresenter(RuntimeEnvironment.getApplication())
        // onAuthenticated is recorded as Success, so success and errors can be compared through
        // one map.
        presenter.responseInterface = object : BiometricsResponseInterface {
            override fun onAuthenticated() { last = Success }
            override fun onError(response: BiometricResponse) { last = response }
        }
        // Several codes collapse onto one response. 99 stands for a code outside the list and must
        // land on AuthenticationFailed, like the timeout and vendor codes.
        val expected = mapOf(
            0 to Success,
            ERROR_HW_NOT_PRESENT to BiometryNotAvailable, ERROR_HW_UNAVAILABLE to BiometryNotAvailable,
            ERROR_USER_CANCELED to UserCanceled, ERROR_NEGATIVE_BUTTON to UserCanceled,
            ERROR_CANCELED to UserCanceled, ERROR_NO_SPACE to UserCanceled,
            ERROR_LOCKOUT to BiometryLockout, ERROR_LOCKOUT_PERMANENT to BiometryLockout,
            ERROR_NO_BIOMETRICS to BiometryNotEnrolled, ERROR_NO_DEVICE_CREDENTIAL to BiometryNotEnrolled,
            ERROR_SECURITY_UPDATE_REQUIRED to BiometryNotEnrolled,
            ERROR_TIMEOUT to AuthenticationFailed, ERROR_VENDOR to AuthenticationFailed,
            ERROR_UNABLE_TO_PROCESS to AuthenticationFailed, 99 to AuthenticationFailed,
        )
        expected.forEach { (code, response) ->
            last = null
            presenter.onPromptResponse(code)
            assertEquals("code $code", response, last)
        }
    }
}
