/*
 * Connects the Parse SDK to the plugin layer: it forwards push payloads from notification intents,
 * manages channel subscriptions, reads installation data and makes sure a notification channel
 * exists. An intent passed to handleNewIntent is processed only while the plugin is both resumed
 * and marked ready. Otherwise it is stored in pendingIntent and replayed by pluginResumed or
 * markReadyForNotifications, whichever call completes the pair. Subscribe and unsubscribe run in
 * the background and report through the onResponse callback as a ParseSubscriptionResult. The
 * installation id and the channel list are read from the current installation each time they are
 * accessed.
 */
package com.fendator.capacitor.plugin.Parse.presenter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.fendator.capacitor.plugin.Parse.ParseConstant
import com.lanroZo.VisibilityManager

class ParsePresenter(private val parseNotificationDataForwarder: ParseNotificationDataForwarder) {

    /**
     * Both flags must be true before a payload is forwarded, and pendingIntent holds only the
     * latest intent that has not been handled.
     */
    private var pluginIsActive = false
    private var readyForNotifications = false
    private var pendingIntent: Intent? = null

    fun pluginResumed() {
        Logger.debug(LogMessage.ON_RESUME)
        VisibilityManager.countResumed()
        pluginIsActive = true

        // Replays an intent that arrived while paused, but only if markReadyForNotifications has
        // already run.
        pendingIntent?.let {
            if (readyForNotifications) {
                handleNewIntent(it)
            }
        }
    }

    fun pluginPaused() {
        Logger.debug(LogMessage.ON_PAUSE)
        VisibilityManager.countPaused()
        pluginIsActive = false
    }

    fun markReadyForNotifications() {
        readyForNotifications = true
        // While paused this only stores pendingIntent back; while active, a null pendingIntent has
        // no extras and nothing happens.
        handleNewIntent(pendingIntent)
    }

    fun handleNewIntent(intent: Intent?) {
        // Any call made before both flags are set replaces the stored intent, even with null, so
        // an earlier pending intent is dropped.
        if (!pluginIsActive || !readyForNotifications) {
            pendingIntent = intent
            return
        }
        intent?.extras?.let {
            // An intent without the payload key is ignored, and pendingIntent is not cleared.
            if (!it.containsKey(ParseConstant.Key.PUSH_PAYLOAD)) {
                return
            }

            val extra = it.getString(ParseConstant.Key.PUSH_PAYLOAD)

            // A key that is present with a null value is forwarded as an empty string;
            // pendingIntent is cleared only after forwarding.
            parseNotificationDataForwarder.forward(extra ?: "")
            pendingIntent = null
        }
    }

    val installationInfoWithId: JSObject get() {
        return JSObject().put("id", ParseInstallation.getCurrentInstallation().installationId)
    }

    fun subscribeToChannel(channel: String, onResponse: (ParseSubscriptionResult) -> Unit) {
        ParsePush.subscribeInBackground(channel) { ex: ParseException? ->
            if (ex != null) {
                // Example log: "com.parse.push failed to subscribe to: news: <exception message>".
                // The callback gets the localized message, which may be null.
                Logger.error(String.format("${LogMessage.SUBSCRIBE_FAILURE} %s: %s", channel, ex.message))
                onResponse(ParseSubscriptionResult.Error(ex.localizedMessage))
                return@subscribeInBackground
            }

            Logger.debug(String.format("${LogMessage.SUBSCRIBE_SUCCESS} %s", channel))
            onResponse(ParseSubscriptionResult.Success)
        }
    }

    fun unsubscribeToChannel(channel: String, onResponse: (ParseSubscriptionResult) -> Unit) {
        ParsePush.unsubscribeInBackground(channel) { ex: ParseException? ->
            if (ex != null) {
                Logger.error(String.format("${LogMessage.UNSUBSCRIBE_FAILURE} %s: %s", channel, ex.message))
                onResponse(ParseSubscriptionResult.Error(ex.localizedMessage))
                return@unsubscribeInBackground
            }

            Logger.debug(String.format("${LogMessage.UNSUBSCRIBE_SUCCESS} %s", channel))
            onResponse(ParseSubscriptionResult.Success)
        }
    }

    val subscribedChannels: ParseFetchSubscribedChannelsResult get() {
        // getList yields null when the installation has no list under "channels", and that case is
        // reported as Error rather than as an empty array.
        val channels = ParseInstallation.getCurrentInstallation().getList<String>("channels")
            ?: return ParseFetchSubscribedChannelsResult.Error(LogMessage.LISTING_CHANNEL_FAILURE)

        val result = JSArray()
        channels.forEach { result.put(it) }
        return ParseFetchSubscribedChannelsResult.Success(result)
    }

    fun registerForNotifications(context: Context) {
        // S_V2 is API 32, so the rest runs only on API 33 and above, and only while notifications
        // are disabled.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            return
        }
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (notificationsEnabled) {
            return
        }

        // The channel id is the package name plus "-dummy", for example "com.example.app-dummy";
        // creating the same id again does not add a second channel.
        val channel =
            NotificationChannel("${context.packageName}-dummy", Key.TEST_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private companion object {

        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"
            const val SUBSCRIBE_SUCCESS = "$LOG_PREFIX successfully subscribed to:"
            const val SUBSCRIBE_FAILURE = "$LOG_PREFIX failed to subscribe to:"
            const val UNSUBSCRIBE_SUCCESS = "$LOG_PREFIX successfully unsubscribed to:"
            const val UNSUBSCRIBE_FAILURE = "$LOG_PREFIX failed to unsubscribe to:"

            const val ON_RESUME = "$LOG_PREFIX onResume"
            const val ON_PAUSE = "$LOG_PREFIX onPause"
            const val LISTING_CHANNEL_FAILURE = "Listing Parse channels failed. SubscribedChannels list is null."
        }

        object Key {
            const val TEST_CHANNEL_NAME = "Test channel"
        }
    }
}
