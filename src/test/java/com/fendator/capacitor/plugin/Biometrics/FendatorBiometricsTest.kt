/*
 * Drives the biometrics plugin through a BridgeHarness and checks its bridge answers. Hardware
 * support follows the package manager's face feature. The enabled flag persists between calls. The
 * prompt's three outcomes resolve as numeric responses. The unlock timer compares a stored stamp
 * with the current time. The first three tests each build their own harness. The timer test skips
 * the bridge and calls the plugin's static helpers against the application's shared preferences.
 */
package com.fendator.capacitor.plugin.Biometrics

import android.content.Context
import android.content.pm.PackageManager
import com.fendator.capacitor.BridgeHarness
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FendatorBiometricsTest {
    // Robolectric creates App for each test in one JVM, and Firebase keeps its default app.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    private val id = FendatorBiometrics.PLUGIN_ID

    /**
     * Sends a call and returns only its data object, so checks can read response fields directly;
     * a call that answers without a data object throws here.
     */
    private fun BridgeHarness.data(method: String) = call(id, method).getJSONObject("data")

    @Test
    fun deviceSupportsBiometricsReportsTheHardwareFeature() {
        val harness = BridgeHarness()
        // The shadow package manager starts with no biometric feature, so support is false and the
        // type falls back to "N/A".
        var data = harness.data("deviceSupportsBiometrics")
        assertEquals(false, data.getBoolean("response"))
        assertEquals("N/A", data.getString("biometryType"))

        // Turning on the face feature alone is enough to flip support and to report the generic
        // "Biometrics" type.
        shadowOf(harness.activity.packageManager).setSystemFeature(PackageManager.FEATURE_FACE, true)
        data = harness.data("deviceSupportsBiometrics")
        assertEquals(true, data.getBoolean("response"))
        assertEquals("Biometrics", data.getString("biometryType"))
    }

    @Test
    fun enablePermissionIsKeptAndMissingEnabledDisables() {
        val harness = BridgeHarness()
        assertFalse(harness.data("isBiometricsEnabled").getBoolean("response"))
        harness.call(id, "enablePermission", JSONObject().put("enabled", true))
        assertTrue(harness.data("isBiometricsEnabled").getBoolean("response"))
        // The static reader agrees with the bridge method after the bridge call.
        assertTrue(FendatorBiometrics.biometricsEnabled(harness.activity))
        // Calling again with no enabled option clears the flag rather than keeping the stored
        // true.
        harness.call(id, "enablePermission")
        assertFalse(harness.data("isBiometricsEnabled").getBoolean("response"))
    }

    @Test
    fun authenticateShowsThePromptAndResolvesItsOutcome() {
        val harness = BridgeHarness()
        // Sends authenticate without waiting and waits for the prompt to appear. It then lets the
        // given system step resolve the prompt and waits for the numeric response.
        fun outcome(system: () -> Unit): Int {
            val callbackId = harness.send(id, "authenticate")
            // The method runs on the plugin thread and shows the prompt on the main one.
            for (i in 0..500) if (ShadowBiometricPrompt.getCurrentPrompt() == null) harness.poll(callbackId, 0)
            assertEquals("Unlock Fendator", ShadowBiometricPrompt.getCurrentPrompt()?.title)
            system()
            return harness.await(callbackId).getJSONObject("data").getInt("response")
        }
        assertEquals(0, outcome { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        // 10 is BiometricPrompt's user-canceled error code; the plugin answers 2 for it.
        assertEquals(2, outcome { ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "canceled") })
        // A rejected attempt resolves as failed, not as missing hardware.
        assertEquals(1, outcome { ShadowBiometricPrompt.failCurrentSessionOnce() })
    }

    @Test
    fun timerElapsesOnlyAfterTheWindowFromTheStamp() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Nothing stored: always elapsed.
        assertTrue(FendatorBiometrics.biometricTimerElapsed(context))
        // Biometrics are enabled here, so between the next two checks only the stamp's age
        // changes.
        FendatorBiometrics.enableBiometrics(context, true)
        // A stamp 29,000 ms old is still inside the window and one 31,000 ms old is past it, so
        // the window's length lies between the two.
        prefs.edit().putLong(FendatorBiometrics.BIOMETRICS_TIMESTAMP, Date().time - 29_000).apply()
        assertFalse(FendatorBiometrics.biometricTimerElapsed(context))
        prefs.edit().putLong(FendatorBiometrics.BIOMETRICS_TIMESTAMP, Date().time - 31_000).apply()
        assertTrue(FendatorBiometrics.biometricTimerElapsed(context))
    }
}
