/*
 * Holds the values for one notification: id, texts, color, style, content and delete intent
 * request codes, and channel, defaulting to auto-cancel with all default options.
 */
package com.lanroZo

import android.app.Notification
import androidx.core.app.NotificationCompat

internal data class PushNotificationViewModel(
    val id: Int,
    val contentTitle: String,
    val contentText: String,
    val backgroundColor: Int,
    val style: NotificationCompat.Style,
    val contentIntentRequestCode: Int,
    val deleteIntentRequestCode: Int,
    val defaultChannelId: String,
    val defaultChannelDescription: String,
    val autoCancel: Boolean = true,
    val defaultOptions: Int = Notification.DEFAULT_ALL
)
