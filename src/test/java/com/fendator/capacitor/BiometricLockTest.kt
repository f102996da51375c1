/*
 * Drives MainActivity through BridgeHarness to check the biometric lock as the web side sees it.
 * Enabling it with enablePermission makes pause cover the content with another view and store a
 * timestamp. An immediate resume uncovers the content without a prompt. When the stored time is
 * moved 31 seconds back, resume shows a biometric prompt instead, and only a successful
 * authentication brings the WebView back. Each case also checks FLAG_SECURE on the window.
 */
package com.fendator.capacitor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import com.fendator.capacitor.plugin.Biometrics.FendatorBiometrics
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {
    // Robolectric creates App for each test in one JVM, and Firebase keeps its default app.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    private val harness = BridgeHarness()
    private val activity get() = harness.activity
    private val prefs get() = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
    /**
     * The first child of the activity's content view: the WebView when uncovered, the lock view
     * otherwise.
     */
    private val content: View get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    /**
     * Infix and binds tighter than !=, so this tests the FLAG_SECURE bit.
     */
    private val secure get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    private fun enable(enabled: Boolean) =
        harness.call(FendatorBiometrics.PLUGIN_ID, "enablePermission", JSONObject().put("enabled", enabled))

    /**
     * Each lifecycle step is followed by idle, so posted main-looper tasks run before the
     * assertions.
     */
    private fun pause() { harness.controller.pause(); harness.idle() }
    private fun resume() { harness.controller.resume(); harness.idle() }

    @Test
    fun pauseCoversTheContentAndResumeUncoversItWithinTheWindow() {
        enable(true)
        val before = Date().time
        pause()
        assertNotSame(harness.webView, content)
        assertTrue(prefs.getLong(FendatorBiometrics.BIOMETRICS_TIMESTAMP, 0) in before..Date().time)
        resume()
        assertSame(harness.webView, content)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(secure)

        // With the lock disabled, pause and resume leave the WebView shown and FLAG_SECURE
        // cleared.
        enable(false)
        pause()
        resume()
        assertSame(harness.webView, content)
        assertEquals(false, secure)
    }

    @Test
    fun resumeAfterTheWindowPromptsAndOnlySuccessUncovers() {
        enable(true)
        pause()
        // Moves the stored pause time 31 seconds back, so this resume prompts instead of
        // uncovering.
        prefs.edit().putLong(FendatorBiometrics.BIOMETRICS_TIMESTAMP, Date().time - 31_000).apply()
        resume()
        val lock = content
        assertNotSame(harness.webView, lock)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

        // A cancelled prompt leaves the same lock view in place.
        ShadowBiometricPrompt.cancelCurrentSession()
        harness.idle()
        assertSame(lock, content)
        // The lock view's button opens the prompt again.
        (lock as ViewGroup).let { g -> (0 until g.childCount).map(g::getChildAt).first { it is Button } }.performClick()
        harness.idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        harness.idle()
        assertSame(harness.webView, content)
        assertTrue(secure)
    }
}
