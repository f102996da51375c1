/*
 * Decides whether an incoming push payload becomes a notification and, if so, builds the
 * PushNotificationViewModel for it. createPushNotificationPayload drops the push in four cases:
 * the app is visible and visible notifications are off, the payload is null, checkDuplicate finds
 * its notificationID among recent ids kept in SharedPreferences, or the payload has neither alert
 * nor title. With update notifications enabled, alerts build up in the in-memory
 * Data.alertHistory. They are shown as one inbox-style notification under a fixed id until
 * pushDismissed clears the history.
 */
package com.lanroZo

import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.getcapacitor.Logger
import com.google.common.base.Joiner
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import org.json.JSONObject
import java.util.Random

internal class ParsePushNotificationPresenter : PushNotificationPresenter {
    override fun createPushNotificationPayload(pushData: JSONObject?, appDisplayName: String, preferences: SharedPreferences?, random: Random): PushNotificationViewModel? {
        var alert = FALLBACK_ALERT
        var title = appDisplayName
        var bigTextStyle: NotificationCompat.Style

        if (VisibilityManager.isVisible() && !FendatorParseConfig.showNotificationsWhileVisible) {
            return null
        }

        if (pushData == null ) {
            return null
        }

        val notificationId = pushData.optString(NOTIFICATION_ID, NOTIFICATION_ID_FALLBACK)
        // A missing notificationID arrives as NOTIFICATION_ID_FALLBACK and is passed on as null.
        // checkDuplicate treats null as not a duplicate, so such pushes are never deduplicated.
        // The id is recorded before the alert/title check, so a push dropped below still counts as
        // seen.
        val isDuplicate = checkDuplicate(if (notificationId == NOTIFICATION_ID_FALLBACK) null else notificationId, preferences)

        if (isDuplicate) {
            return null
        }

        if (!pushData.has(PAYLOAD_KEY_ALERT) && !pushData.has(
                PAYLOAD_KEY_TITLE
            )) {
            return null
        }

        alert = pushData.optString(PAYLOAD_KEY_ALERT, alert)
        title = pushData.optString(PAYLOAD_KEY_TITLE, appDisplayName)
        bigTextStyle = NotificationCompat.BigTextStyle().bigText(alert)

        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            Data.alertHistory.add(alert)
            // From two stored alerts on, the single text becomes a list. After three pushes, for
            // example, the summary reads "3 messages received", the inbox shows all three lines,
            // and the summary also replaces the collapsed text.
            if (Data.alertHistory.size > 1) {
                val notificationBigTextStyle = NotificationCompat.InboxStyle()
                val summary = "${Data.alertHistory.size} ${LogMessage.MESSAGES_RECEIVED}"
                notificationBigTextStyle.setSummaryText(summary)

                for (i in 0..Data.alertHistory.size - 1) {
                    notificationBigTextStyle.addLine(Data.alertHistory[i])
                }
                alert = summary
                bigTextStyle = notificationBigTextStyle
            }
        }

        val parsedBackgroundColor = try {
            Color.parseColor(FendatorParseConfig.notificationBackgroundColor)
        } catch (exception: java.lang.IllegalArgumentException) {
            Logger.error("${LogMessage.ERROR_BACKGROUND_COLOR}${exception.message}")
            Color.WHITE
        }

        val contentIntentRequestCode = random.nextInt()
        val deleteIntentRequestCode = random.nextInt()
        // A constant id of 1 makes each push replace the previous notification, which carries the
        // accumulated inbox. Otherwise the random content request code doubles as the id, so each
        // push gets its own notification.
        val id = if (FendatorParseConfig.isUpdateNotificationsEnabled) 1 else contentIntentRequestCode

        return PushNotificationViewModel(id, title, alert, parsedBackgroundColor, bigTextStyle, contentIntentRequestCode, deleteIntentRequestCode, DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_DESCRIPTION)
    }

    /**
     * Returns true if the passed notification id has already arrived as a notification,
     * otherwise remembers it among the recent ids
     */
    fun checkDuplicate(notificationId: String?, preferences: SharedPreferences?): Boolean {
        val recentNotificationIds: List<String>
        val existingNotificationIds: MutableList<String>
        var duplicateFound = false

        if (notificationId == null) {
            Logger.error(LogMessage.ERROR_MISSING_NOTIFICATION_ID)
            return duplicateFound
        } else if (preferences == null) {
            Logger.error(LogMessage.ERROR_INVALID_PREFS)
            return duplicateFound
        }

        val provider = preferences.getString(RECENTS_ID, "") ?: ""
        // An empty stored string splits into one empty element, which dropLastWhile removes,
        // leaving an empty list.
        recentNotificationIds = provider.split(ID_SEPARATOR).dropLastWhile { it.isEmpty() }
        existingNotificationIds = recentNotificationIds.toMutableList()

        if (existingNotificationIds.contains(notificationId)) {
            Logger.warn("${LogMessage.WARN_DUPLICATE_ID}$notificationId")
            duplicateFound = true
        } else {
            // Removes the oldest ids until there is room. With 10 stored, one goes and the new id
            // makes 10 again, so the list never exceeds PUSH_IDS_MAX_SIZE.
            while (existingNotificationIds.size >= PUSH_IDS_MAX_SIZE) {
                existingNotificationIds.removeFirst()
            }
            existingNotificationIds.add(notificationId)
            storeIds(existingNotificationIds, preferences)
        }
        return duplicateFound
    }

    fun storeIds(ids: List<String>, preferences: SharedPreferences) {
        val editor = preferences.edit()
        val serializedIds = Joiner.on(ID_SEPARATOR).join(ids)
        editor.putString(RECENTS_ID, serializedIds)
        // commit writes synchronously, so the new id list is stored before checkDuplicate returns.
        editor.commit()
    }

    override fun pushDismissed() {
        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            Data.alertHistory.clear()
        }
    }

    companion object {
        const val PUSH_IDS_MAX_SIZE = 10
        const val ID_SEPARATOR = ","
        const val RECENTS_ID = "recentNotificationIds"
        const val NOTIFICATION_ID = "notificationID"
        const val PAYLOAD_KEY_ALERT = "alert"
        const val PAYLOAD_KEY_TITLE = "title"
        const val NOTIFICATION_ID_FALLBACK = "_FALLBACK_ID"
        const val FALLBACK_ALERT = "Notification received."
        const val DEFAULT_CHANNEL_ID = "default"
        const val DEFAULT_CHANNEL_DESCRIPTION = "Default"

        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"

            const val ERROR_MISSING_NOTIFICATION_ID =
                "$LOG_PREFIX Received notification without notificationId"
            const val ERROR_INVALID_PREFS = "$LOG_PREFIX Unable to obtain SharedPreferences"
            const val WARN_DUPLICATE_ID = "$LOG_PREFIX Found duplicate notification, notificationID="
            const val MESSAGES_RECEIVED = "messages received"
            const val ERROR_BACKGROUND_COLOR = "Invalid color string for parse.android.backgroundColor: "
        }

        object Data {
            /**
             * Shared by every push in the process, never persisted, and cleared only by
             * pushDismissed.
             */
            val alertHistory: MutableList<String> = mutableListOf()
        }
    }
}
