/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK
 * (com.parse), which no registry here serves. Only the members this app calls are provided. There
 * is no Parse server behind it; subscriptions are the "channels" list of the saved installation.
 */
package com.parse

/**
 * Subscribing adds the channel to the current installation's "channels" list and saves it;
 * unsubscribing removes it. The empty channel name is the broadcast channel.
 */
object ParsePush {
    private const val KEY_CHANNELS = "channels"

    @JvmStatic
    fun subscribeInBackground(channel: String, callback: ((ParseException?) -> Unit)?) {
        val installation = ParseInstallation.getCurrentInstallation()
        val channels = installation.getList<String>(KEY_CHANNELS).orEmpty()
        installation.put(KEY_CHANNELS, if (channel in channels) channels else channels + channel)
        installation.saveInBackground(callback)
    }

    @JvmStatic
    fun unsubscribeInBackground(channel: String, callback: ((ParseException?) -> Unit)?) {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.put(KEY_CHANNELS, installation.getList<String>(KEY_CHANNELS).orEmpty() - channel)
        installation.saveInBackground(callback)
    }
}
