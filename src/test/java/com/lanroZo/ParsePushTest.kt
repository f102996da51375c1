/*
 * Tests the app's Parse push handling under Robolectric: startup checks on the config, Firebase
 * setup, messages held until a device token is saved, suppression of repeated ids, the visibility
 * rule and grouped inbox notifications. Top-level helpers share the Robolectric application. push
 * sends the Parse receive broadcast and idles the main looper, and notifications reads what
 * NotificationManager has posted. configJson and loadAndroidConfig rewrite the bundled
 * capacitor.config.json so a test can change one option. ParseTestBase resets Firebase and
 * visibility state that otherwise outlives a test in the same JVM.
 */
package com.lanroZo

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import com.fendator.capacitor.BridgeHarness
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.Parse.FendatorMessagingService
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.getcapacitor.Logger
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A getter, so each access returns the application of the test now running.
 */
internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Runs everything queued on the main looper, so broadcasts and posted work finish before
 * assertions.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** Sends the push broadcast the Firebase messaging service sends for a Parse payload. */
internal fun push(alert: String, id: String, title: String? = null) {
    // putOpt skips a null title, so the key is left out instead of being set to null.
    val data = JSONObject().put("alert", alert).put("notificationID", id).putOpt("title", title)
    // setPackage limits delivery to this app's own receivers.
    app.sendBroadcast(Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName).putExtra("com.parse.Data", data.toString()))
    idle()
}

/** The app's capacitor.config.json, with [edit] applied to its "plugins" object. */
internal fun configJson(edit: (JSONObject) -> Unit = {}): String {
    val json = JSONObject(app.assets.open("capacitor.config.json").reader().readText())
    // edit changes the plugins object in place; because that object belongs to json, the returned
    // string includes the change.
    edit(json.getJSONObject("plugins"))
    return json.toString()
}

/**
 * Only the given key under FendatorParse.android changes; the rewritten JSON is passed to
 * FendatorParseConfig.load as a byte stream.
 */
internal fun loadAndroidConfig(key: String, value: Boolean) = FendatorParseConfig.load(
    configJson { it.getJSONObject("FendatorParse").getJSONObject("android").put(key, value) }.byteInputStream()
)

/**
 * Resets what lives on across tests in one JVM, unlike in a fresh process: Firebase's apps (every
 * test starts App, which initializes Firebase) and
 * VisibilityManager's counts (other tests may leave an activity resumed).
 */
abstract class ParseTestBase {
    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Before
    fun hideApp() {
        // Pauses until VisibilityManager reports the app as hidden, so each test starts with the
        // app in the background.
        while (VisibilityManager.isVisible()) VisibilityManager.countPaused()
    }
}

@RunWith(RobolectricTestRunner::class)
class ParsePushTest : ParseTestBase() {
    /** Creates App as Android does, with [config] as its capacitor.config.json asset. */
    private fun startApp(config: String) {
        // A temporary zip laid out like an APK, holding only the config asset.
        val apk = File.createTempFile("config", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/capacitor.config.json"))
            it.write(config.toByteArray())
        }
        // AssetManager's constructor and addAssetPath are not public API, so both are reached
        // through reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Everything but the assets comes from the test application.
        val base = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        val newApp = App()
        // attachBaseContext is protected, so it is invoked reflectively, before onCreate as
        // Android does.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(newApp, base)
        newApp.onCreate()
    }

    @Test
    fun appStartInitializesFirebaseFromTheConfigAndSurvivesTheFailedTokenTask() {
        // The expected Firebase values are read from the same bundled config the app started with.
        val firebase = JSONObject(configJson()).getJSONObject("plugins").getJSONObject("FendatorParse").getJSONObject("android").getJSONObject("firebase")
        val options = FirebaseApp.getInstance().options
        assertEquals(firebase.getString("apiKey"), options.apiKey)
        assertEquals(firebase.getString("applicationId"), options.applicationId)
        assertEquals(firebase.getString("projectId"), options.projectId)
        // No Play services here: the token task fails, which is logged instead of crashing. Logs are
        // written as in a fresh process, before a bridge of an earlier test set Capacitor's config.
        Logger.config = null
        // Polls for up to 30 seconds, idling the looper between checks; assertTrue fails once the
        // deadline has passed without the log.
        val end = System.currentTimeMillis() + 30_000
        while (ShadowLog.getLogsForTag("Capacitor").none { it.msg.startsWith("com.parse.push unable to obtain deviceToken.") }) {
            assertTrue("no invalid-token log", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun emptyParseOrFirebaseValuesAreRefusedExceptOnThePlayground() {
        // With slug "playground", even an empty FendatorParse object starts without throwing.
        startApp(configJson {
            it.getJSONObject("extra").put("slug", "playground")
            it.put("FendatorParse", JSONObject())
        })
        // An empty clientKey stops startup with an IllegalStateException whose message names
        // 'key'.
        val parse = assertThrows(IllegalStateException::class.java) {
            startApp(configJson { it.getJSONObject("FendatorParse").put("clientKey", "") })
        }
        assertEquals("com.parse.push 'key' is empty or missing.", parse.message)
        // An empty Firebase projectId is refused with a message naming 'android.firebase.key'.
        val firebase = assertThrows(IllegalStateException::class.java) {
            startApp(configJson { it.getJSONObject("FendatorParse").getJSONObject("android").getJSONObject("firebase").put("projectId", "") })
        }
        assertEquals("com.parse.push 'android.firebase.key' is empty or missing.", firebase.message)
    }

    @Test
    fun messagesWaitUntilTheTokenIsSavedThenTheBroadcastChannelIsSubscribed() {
        // setupService creates the service and runs its onCreate.
        val service = Robolectric.setupService(FendatorMessagingService::class.java)
        fun message(id: String) = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("data", JSONObject().put("alert", "hi").put("notificationID", id).toString()).build()
        assertFalse(ParseInitializationListener.isInitialized)
        // Before initialization a received message posts nothing.
        service.onMessageReceived(message("early"))
        idle()
        assertEquals(0, notifications().size)

        // What the token task's listener gets once Firebase hands out a token.
        val token = object : InstanceIdResult {
            override fun getId() = "instance"
            override fun getToken() = "token-1"
        }
        // The token callback is private, so it is invoked reflectively with a task that has
        // already completed.
        ParseInitializer::class.java.getDeclaredMethod("fetchDeviceTokenFromTaskResult", Task::class.java)
            .apply { isAccessible = true }.invoke(ParseInitializer(), Tasks.forResult(token))
        idle()
        val installation = ParseInstallation.getCurrentInstallation()
        assertEquals("token-1", installation.deviceToken)
        // The empty string is the broadcast channel, which the installation is now subscribed to.
        assertEquals(listOf(""), installation.getList<String>("channels"))
        // The held early message is posted once the token is saved.
        assertEquals(1, notifications().size)
        service.onMessageReceived(message("late"))
        idle()
        assertEquals(2, notifications().size)
    }

    @Test
    fun aRepeatedIdShowsNothingWhileAmongTheTenMostRecent() {
        // True when the push added a notification.
        fun shown(id: String): Boolean {
            val before = notifications().size
            push("alert $id", id)
            return notifications().size > before
        }
        assertTrue(shown("a"))
        assertFalse(shown("a"))
        (1..9).forEach { assertTrue(shown("$it")) }
        assertFalse(shown("a"))
        assertTrue(shown("10"))
        assertTrue(shown("a"))
    }

    @Test
    fun nothingIsShownWhileTheAppIsVisibleUnlessConfigured() {
        // Creating the harness makes the app count as visible, so the next push shows nothing.
        val harness = BridgeHarness()
        push("one", "v1")
        assertEquals(0, notifications().size)
        // With this option true, a push shows even while the app is visible.
        loadAndroidConfig("showNotificationsWhileVisible", true)
        push("two", "v2")
        assertEquals(1, notifications().size)
        loadAndroidConfig("showNotificationsWhileVisible", false)
        // Once the activity is paused, the app is hidden and pushes show again with the option
        // false.
        harness.controller.pause()
        push("three", "v3")
        assertEquals(2, notifications().size)
    }

    @Test
    fun updateNotificationsGatherAlertsInOneInboxUntilDismissed() {
        // With updateNotifications on, alerts gather in one notification whose text counts them
        // and whose lines list them in order.
        loadAndroidConfig("updateNotifications", true)
        push("first", "u1")
        push("second", "u2")
        val inbox = notifications().single()
        assertEquals("2 messages received", inbox.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("first", "second"), inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        // Sending the delete intent acts as a dismissal, so the next push starts a new
        // notification showing only its own alert.
        inbox.deleteIntent.send()
        idle()
        push("third", "u3")
        assertEquals("third", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
