package com.fendator.capacitor

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts MainActivity as Android does and talks to its bridge as the web side does: messages go in
 * through the `androidBridge` JavaScript interface, answers come back as
 * `window.Capacitor.fromNative(...)` calls evaluated in the WebView.
 */
class BridgeHarness(intent: Intent? = null) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView
    private val answers = mutableListOf<JSONObject>()
    private var lastSeen: String? = null

    init {
        // The host's part: a device has a WebView package.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.0"
        })
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller.setup()
        idle()
    }

    /** Sends one plugin call as the web side does and returns its callback id. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        // nextId lives in the companion, so callback ids stay unique across harnesses in one JVM.
        val callbackId = "cb" + nextId.incrementAndGet()
        val message = JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
        val bridgeInterface = shadowOf(webView).getJavascriptInterface("androidBridge")
        // Called by reflection because the registered object is only typed as Any here.
        bridgeInterface.javaClass.getMethod("postMessage", String::class.java).invoke(bridgeInterface, message.toString())
        return callbackId
    }

    /** Registers an event listener as the web side's addListener does. */
    fun listen(pluginId: String, eventName: String): String =
        send(pluginId, "addListener", JSONObject().put("eventName", eventName))

    /** Sends a call and waits for its answer. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject =
        await(send(pluginId, methodName, options))

    /** Waits for the next answer to [callbackId] and takes it from the queue. */
    fun await(callbackId: String, timeoutMs: Long = 10_000): JSONObject =
        poll(callbackId, timeoutMs) ?: throw AssertionError("no answer for $callbackId")

    /** Returns the next answer to [callbackId] that arrives within [timeoutMs], or null. */
    fun poll(callbackId: String, timeoutMs: Long = 500): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // Only the first answer for this id is taken; later ones stay queued for the next
            // poll.
            answers.firstOrNull { it.optString("callbackId") == callbackId }?.let {
                answers.remove(it)
                return it
            }
            // Checked after one idle, so even a timeoutMs of 0 looks once.
            if (System.currentTimeMillis() > end) return null
            // The pause lets work on other threads post to the main looper.
            Thread.sleep(10)
        }
    }

    /** Runs the main looper's due tasks one by one, keeping every answer evaluated in the WebView. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        record()
        // One task at a time with a record after each, because lastEvaluatedJavascript keeps only
        // the latest script.
        while (!looper.isIdle) {
            looper.runOneTask()
            record()
        }
    }

    private fun record() {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return
        // Identity check: the same String object means nothing new was evaluated, while an equal
        // new script still counts.
        if (script === lastSeen) return
        lastSeen = script
        val prefix = "window.Capacitor.fromNative("
        // Drops the prefix and the closing parenthesis: "window.Capacitor.fromNative({...})" gives
        // "{...}".
        if (script.startsWith(prefix)) answers.add(JSONObject(script.substring(prefix.length, script.length - 1)))
    }

    companion object {
        private val nextId = AtomicInteger()
    }
}
