package com.lanroZo

import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Random

/**
 * Turns a push payload into the view model of the notification to show, or null when nothing is
 * to be shown.
 */
internal interface PushNotificationPresenter {
    /**
     * random defaults to a new instance on each call; passing a seeded one makes the result
     * repeatable.
     */
    fun createPushNotificationPayload(
        pushData: JSONObject?,
        appDisplayName: String,
        preferences: SharedPreferences?,
        random: Random = Random()
    ): PushNotificationViewModel?

    /**
     * Called when the user dismisses a push notification.
     */
    fun pushDismissed()
}
