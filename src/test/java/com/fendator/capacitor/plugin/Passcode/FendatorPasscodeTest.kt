/*
 * Calls the passcode plugin through the harness. deviceHasPasscode mirrors the keyguard manager's
 * secure flag. openPasscodeSettings resolves success and starts the system set-new-password
 * screen.
 */
package com.fendator.capacitor.plugin.Passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import com.fendator.capacitor.BridgeHarness
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorPasscodeTest {
    // Robolectric creates App for each test in one JVM, and Firebase keeps its default app.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun deviceHasPasscodeFollowsTheKeyguard() {
        val harness = BridgeHarness()
        fun hasPasscode() = harness.call("FendatorPasscode", "deviceHasPasscode")
            .getJSONObject("data").getBoolean("hasPasscode")
        assertEquals(false, hasPasscode())
        // The shadow keyguard starts insecure; making it secure is the only change between the two
        // calls.
        shadowOf(harness.activity.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        assertEquals(true, hasPasscode())
    }

    @Test
    fun openPasscodeSettingsStartsTheSetPasswordScreen() {
        val harness = BridgeHarness()
        assertTrue(harness.call("FendatorPasscode", "openPasscodeSettings").getBoolean("success"))
        // The started intent is read from the activity's shadow, which records it instead of
        // launching anything.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
            shadowOf(harness.activity).nextStartedActivity.action)
    }
}
