/*
 * Builds and posts push notifications itself instead of leaving that to the Parse library. The
 * payload is read from the intent, turned into display options by a
 * ParsePushNotificationPresenter, and posted on a channel those options name. Tapping the
 * notification opens MainActivity in a fresh task, and dismissing it sends the delete broadcast;
 * both intents carry every extra of the incoming push intent. onPushDismiss reports dismissals
 * back to the same presenter instance.
 */
package com.lanroZo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.getcapacitor.Logger
import com.parse.ManifestInfo
import com.parse.ParsePushBroadcastReceiver
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.Parse.ParseConstant
import org.json.JSONException
import org.json.JSONObject

class FendatorPushBroadcastReceiver : ParsePushBroadcastReceiver() {
    private companion object {
        /**
         * Prefix for the log line written when the payload string is not valid JSON; the exception
         * message is appended to it.
         */
        const val ERROR_PUSH_RECEIVE = "com.parse.ParsePushReceiver: Unexpected JSONException when receiving push data: "
        /**
         * Action of the broadcast sent on dismissal; it matches the action the Parse base receiver
         * handles by calling onPushDismiss.
         */
        const val DELETE_INTENT = "com.parse.push.intent.DELETE"
    }

    /**
     * One presenter per receiver instance, shared by getNotification and onPushDismiss.
     */
    private val pushNotificationPresenter: PushNotificationPresenter = ParsePushNotificationPresenter()

    /*Getting the data from the intent to process it for use in the application*/
    override fun getPushData(intent: Intent): JSONObject? {
        // Stays null when parsing fails, so malformed JSON gives null just as a missing extra
        // does.
        var data: JSONObject? = null
        val stringData: String = intent.getStringExtra(ParseConstant.Key.PUSH_PAYLOAD) ?: return null
        try {
            data = JSONObject(stringData)
        } catch (e: JSONException) {
            Logger.error("$ERROR_PUSH_RECEIVE${e.localizedMessage}")
        }
        return data
    }

    /**
     * Called when a push notification is dismissed.
     *
     * @param context The context for the intent.
     * @param intent The intent that has been received.
     */
    override fun onPushDismiss(context: Context, intent: Intent) {
        super.onPushDismiss(context, intent)
        pushNotificationPresenter.pushDismissed()
    }

    override fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder? {
        // A null result from the presenter stops here with nothing posted; getPushData may already
        // have passed it a null payload.
        val pushNotificationOptions = pushNotificationPresenter.createPushNotificationPayload(
                getPushData(intent),
            ManifestInfo.getDisplayName(context),
            context.getSharedPreferences("parse", Context.MODE_PRIVATE)
        ) ?: return null

        val contentIntent = Intent(context, MainActivity::class.java)
        contentIntent.setPackage(context.packageName)
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK discards
        // any existing task so MainActivity starts fresh.
        contentIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val deleteIntent = Intent(DELETE_INTENT)
        deleteIntent.setPackage(context.packageName)

        // Add all fields from the notification intent as extras
        val extras = intent.extras
        // Copying the push extras lets MainActivity and the dismiss handler read the same payload
        // this receiver got.
        if (extras != null) {
            contentIntent.putExtras(extras)
            deleteIntent.putExtras(extras)
        }

        // Wrap both intents in PendingIntents
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            pushNotificationOptions.contentIntentRequestCode,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and up. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing pending intent that has the same request code.
        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            pushNotificationOptions.deleteIntentRequestCode,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists does not reset its settings, so this can run on
        // every push. The description option is passed as the channel's visible name.
        val channel = NotificationChannel(
            pushNotificationOptions.defaultChannelId,
            pushNotificationOptions.defaultChannelDescription,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManager.createNotificationChannel(channel)

        // Creating the notification
        val builder = NotificationCompat.Builder(context, pushNotificationOptions.defaultChannelId)
            .setContentTitle(pushNotificationOptions.contentTitle)
            .setContentText(pushNotificationOptions.contentText)
            .setColor(pushNotificationOptions.backgroundColor)
            .setStyle(pushNotificationOptions.style)
            .setSmallIcon(getSmallIconId(context, intent))
            .setLargeIcon(getLargeIcon(context, intent))
            .setContentIntent(contentPendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setAutoCancel(pushNotificationOptions.autoCancel)
            .setDefaults(pushNotificationOptions.defaultOptions)
            .build()

        try {
            // Displaying the notification
            notificationManager.notify(pushNotificationOptions.id, builder)
        } catch (e: SecurityException) {
            // On a SecurityException, the notification is posted again with only sound and lights
            // as defaults, replacing the defaults the options asked for.
            builder.defaults = NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS

            // Displaying the notification again with sound and lights only
            notificationManager.notify(pushNotificationOptions.id, builder)
        }

        // The notification was already posted above, so no builder is handed back.
        return null
    }
}
