package com.fendator.capacitor

import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.AppWebChromeClient
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // Robolectric creates App for every test while FirebaseApp's instances outlive it.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun appAndMainActivityStartTheBridgeWithEveryPlugin() {
        // Robolectric creates the Application class the manifest declares, which must be App.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val harness = BridgeHarness()
        val bridge = harness.activity.bridge

        val plugins = listOf(
            "FendatorTabs", "FendatorPasscode", "FendatorParse", "FendatorMail", "FendatorSystem",
            "FendatorVideo", "FendatorImageGallery", "FendatorTracking", "FendatorDeepLink",
            "FendatorPdfViewer", "FendatorBiometrics",
        )
        // getPlugin gives null for an unregistered name; the name serves as the failure message.
        plugins.forEach { assertNotNull(it, bridge.getPlugin(it)?.instance) }

        val loadedUrl = shadowOf(harness.webView).lastLoadedUrl
        assertEquals("https://localhost", loadedUrl)
        // The README's start command runs this test: it shows what the app started with.
        println("Bridge loaded: $loadedUrl")
        println("Plugins registered: ${plugins.joinToString()}")
        assertTrue(shadowOf(harness.webView).webChromeClient is AppWebChromeClient)
        // A plugin call through the bridge comes back to the web side.
        assertEquals(true, harness.call("FendatorMail", "composeMail").getBoolean("success"))
    }
}
