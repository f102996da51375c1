/*
 * Defers Firebase message handling until ParseInitializationListener reports initialization, and
 * logs each new push token before handing it to the Parse FCM service.
 */
package com.fendator.capacitor.plugin.Parse

import com.getcapacitor.Logger
import com.google.firebase.messaging.RemoteMessage
import com.parse.fcm.ParseFirebaseMessagingService

class FendatorMessagingService : ParseFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (ParseInitializationListener.isInitialized) {
            super.onMessageReceived(remoteMessage)
        } else {
            Logger.info(LogMessage.WAITING_FOR_INIT)
            // The message is handled when setInitialized later runs this callback, so it is
            // delayed rather than dropped; returning true marks the message as handled by the
            // callback.
            ParseInitializationListener.addOnInitializedListener {
                super.onMessageReceived(remoteMessage)
                true
            }
        }
    }

    override fun onNewToken(token: String) {
        Logger.info("${LogMessage.NEW_TOKEN}$token")
        super.onNewToken(token)
    }

    private object LogMessage {

        const val NEW_TOKEN = "${ParseConstant.LOGGER_PREFIX} New token received: "
        const val WAITING_FOR_INIT = "${ParseConstant.LOGGER_PREFIX} onMessageReceived -- Wait for initialization."

    }

}
