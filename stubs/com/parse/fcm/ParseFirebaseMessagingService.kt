/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK's FCM
 * module (com.parse.fcm), which no registry here serves. Only the members this app calls are
 * provided. There is no Parse server behind it; the token is saved on the local installation.
 */
package com.parse.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import com.parse.ParsePushBroadcastReceiver

/**
 * Hands each message's Parse payload to the app's push receiver and keeps the current
 * installation's device token up to date.
 */
open class ParseFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The "data" entry of the message is sent to this app as a RECEIVE broadcast in the
     * "com.parse.Data" extra.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
            .setPackage(packageName)
            .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, remoteMessage.data[KEY_DATA])
        sendBroadcast(intent)
    }

    override fun onNewToken(token: String) {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = token
        installation.saveInBackground()
    }

    private companion object {
        const val KEY_DATA = "data"
    }
}
