/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK
 * (com.parse), which no registry here serves. Only the members this app calls are provided.
 */
package com.parse

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the push broadcasts: RECEIVE turns the push into a notification, DELETE reports its
 * dismissal. Subclasses override the hooks to build their own notification.
 */
open class ParsePushBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The Parse SDK also routes an OPEN action to onPushOpen; this stub has neither.
            ACTION_PUSH_RECEIVE -> onPushReceive(context, intent)
            ACTION_PUSH_DELETE -> onPushDismiss(context, intent)
        }
    }

    /**
     * Posts the notification from getNotification; nothing is posted when it returns null.
     */
    protected open fun onPushReceive(context: Context, intent: Intent) {
        val builder = getNotification(context, intent) ?: return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    open fun onPushDismiss(context: Context, intent: Intent) {
        // Nothing to do here: there is no server to report the dismissal to.
    }

    /**
     * The JSON payload in the "com.parse.Data" extra, or null when it is missing or malformed.
     */
    open fun getPushData(intent: Intent): JSONObject? {
        val data = intent.getStringExtra(KEY_PUSH_DATA) ?: return null
        return try {
            JSONObject(data)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * A plain notification with the payload's title (or the app name) and alert.
     */
    open fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder? {
        val pushData = getPushData(intent) ?: return null
        val displayName = ManifestInfo.getDisplayName(context)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, displayName, NotificationManager.IMPORTANCE_DEFAULT)
        )
        // No content or delete intent is set here, unlike the SDK, so tapping or dismissing sends
        // no broadcast.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(pushData.optString("title", displayName))
            .setContentText(pushData.optString("alert"))
            .setSmallIcon(getSmallIconId(context, intent))
            .setLargeIcon(getLargeIcon(context, intent))
            .setAutoCancel(true)
    }

    /**
     * The app's icon from its application info.
     */
    open fun getSmallIconId(context: Context, intent: Intent): Int {
        return context.applicationInfo.icon
    }

    /**
     * No large icon unless a subclass provides one.
     */
    open fun getLargeIcon(context: Context, intent: Intent): Bitmap? {
        return null
    }

    companion object {
        const val ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE"
        const val ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE"
        const val KEY_PUSH_DATA = "com.parse.Data"
        private const val CHANNEL_ID = "com.parse.push"
    }
}
