/*
 * Checks the Parse push plugin through the harness, using helpers that come from ParseTestBase. A
 * push becomes a notification whose tap intent opens MainActivity. That activity delivers the push
 * to the web side once, after it is resumed and the page has said it is ready. A second test calls
 * each plugin method directly and checks its answers, its error messages and its
 * notification-channel effect.
 */
package com.fendator.capacitor.plugin.Parse

import android.app.Notification
import android.app.NotificationManager
import com.fendator.capacitor.BridgeHarness
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.lanroZo.ParseTestBase
import com.lanroZo.app
import com.lanroZo.notifications
import com.lanroZo.push
import com.parse.ParseInstallation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorParseTest : ParseTestBase() {
    @Test
    fun aTappedPushOpensMainActivityAndReachesTheWebSideOnce() {
        push("World", "t1", title = "Hello")
        val notification = notifications().single()
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_launcher, notification.smallIcon.resId)
        // The tap intent's com.parse.Data extra holds the push payload as JSON, including
        // notificationID.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("t1", JSONObject(tap.getStringExtra("com.parse.Data")!!).getString("notificationID"))

        // The tap starts MainActivity in a fresh task with the push's extras.
        val harness = BridgeHarness(tap)
        val listener = harness.listen("FendatorParse", "messagePushed")
        harness.controller.pause()
        harness.call("FendatorParse", "notifyReadyForMessages")
        // While the activity is paused, the ready call delivers nothing; the message waits until
        // resume.
        assertNull(harness.poll(listener))
        harness.controller.resume()
        assertEquals("World", harness.await(listener).getJSONObject("data").getString("alert"))
        // After another pause and resume, a second ready call gets no second copy of the same
        // push.
        harness.controller.pause().resume()
        harness.call("FendatorParse", "notifyReadyForMessages")
        assertNull(harness.poll(listener))
    }

    @Test
    fun pluginMethodsAnswerThroughTheBridge() {
        val harness = BridgeHarness()
        fun call(method: String, options: JSONObject = JSONObject()) = harness.call("FendatorParse", method, options)
        fun error(method: String, options: JSONObject = JSONObject()) = call(method, options).getJSONObject("error").getString("message")
        fun channels() = call("subscribedChannels").getJSONObject("data").getJSONArray("channels").toString()

        val id = call("installationInfo").getJSONObject("data").getString("id")
        assertEquals(ParseInstallation.getCurrentInstallation().installationId, id)
        // Before any subscription the channel list is null, and the method rejects with this
        // message.
        assertEquals("Listing Parse channels failed. SubscribedChannels list is null.", error("subscribedChannels"))
        assertEquals("`channel` not provided", error("subscribe"))
        assertEquals("`channel` not provided", error("unsubscribe"))
        val news = JSONObject().put("channel", "news")
        assertTrue(call("subscribe", news).getBoolean("success"))
        assertEquals("[\"news\"]", channels())
        assertTrue(call("unsubscribe", news).getBoolean("success"))
        assertEquals("[]", channels())
        // These three methods succeed with an empty data object or none at all.
        listOf("getPushStatus", "getBadgeNumber", "setBadgeNumber").forEach {
            val answer = call(it)
            assertTrue(it, answer.getBoolean("success"))
            assertEquals(it, 0, answer.optJSONObject("data")?.length() ?: 0)
        }

        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The placeholder channel is named after the package. It is created only once
        // notifications are disabled, not while they are enabled.
        val placeholder = "${app.packageName}-dummy"
        assertTrue(call("registerForNotifications").getBoolean("success"))
        assertNull(manager.getNotificationChannel(placeholder))
        shadowOf(manager).setNotificationsEnabled(false)
        assertTrue(call("registerForNotifications").getBoolean("success"))
        assertNotNull(manager.getNotificationChannel(placeholder))
    }
}
