/*
 * Exposes Parse push features to JavaScript as a Capacitor plugin, delegating each call to a
 * ParsePresenter created with this plugin as its notification forwarder. Lifecycle hooks and new
 * intents go to the presenter, which sends push payloads back through forward as messagePushed
 * events. Subscribe and unsubscribe resolve or reject inside the presenter's callback, while the
 * badge and push-status methods only resolve.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.Parse.presenter.ParseFetchSubscribedChannelsResult
import com.fendator.capacitor.plugin.Parse.presenter.ParseNotificationDataForwarder
import com.fendator.capacitor.plugin.Parse.presenter.ParsePresenter
import com.fendator.capacitor.plugin.Parse.presenter.ParseSubscriptionResult

@CapacitorPlugin(
    name = "FendatorParse",
    permissions = [],
)
class FendatorParse : Plugin(), ParseNotificationDataForwarder {

    private val presenter: ParsePresenter = ParsePresenter(this)

    override fun handleOnResume() {
        super.handleOnResume()
        presenter.pluginResumed()
    }

    override fun handleOnPause() {
        super.handleOnPause()
        presenter.pluginPaused()
    }

    /**
     * The payload string is parsed as JSON; the JSObject constructor throws JSONException if it is
     * not valid JSON object text.
     */
    override fun forward(parseDataPayload: String) {
        notifyListeners(
            Event.MESSAGE_PUSHED.eventName,
            JSObject(parseDataPayload),
        )
    }

    /**
     * Not annotated as a plugin method, so JavaScript cannot call it; native code passes intents
     * through it to the presenter.
     */
    fun handleNewIntent(intent: Intent?) {
        presenter.handleNewIntent(intent)
    }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        presenter.markReadyForNotifications()
        call.resolve()
    }

    @PluginMethod
    fun installationInfo(call: PluginCall) {
        call.resolve(presenter.installationInfoWithId)
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        // A missing or null channel rejects the call and returns early, so the presenter is never
        // called.
        val channel = call.getString(Key.CHANNEL) ?: run {
            call.reject(LogMessage.CHANNEL_NOT_PROVIDED)
            return
        }

        // The call stays pending until the presenter invokes this callback with Success or Error.
        presenter.subscribeToChannel(channel) { result ->
            when (result) {
                is ParseSubscriptionResult.Success -> call.resolve()
                is ParseSubscriptionResult.Error -> call.reject(result.errorMessage)
            }
        }
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString(Key.CHANNEL) ?: run {
            call.reject(LogMessage.CHANNEL_NOT_PROVIDED)
            return
        }

        presenter.unsubscribeToChannel(channel) { result ->
            when (result) {
                is ParseSubscriptionResult.Success -> call.resolve()
                is ParseSubscriptionResult.Error -> call.reject(result.errorMessage)
            }
        }
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        // Read synchronously as a property; success resolves an object holding the channel list
        // under the "channels" key.
        when (val result = presenter.subscribedChannels) {
            is ParseFetchSubscribedChannelsResult.Success -> {
                call.resolve(JSObject().put(Key.SUBSCRIBED_CHANNELS, result.channels))
            }

            is ParseFetchSubscribedChannelsResult.Error -> call.reject(result.errorMessage)
        }
    }

    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        // Resolves as soon as registerForNotifications returns, reporting no registration result
        // to JavaScript.
        presenter.registerForNotifications(context)
        call.resolve()
    }

    @PluginMethod
    fun getPushStatus(call: PluginCall) {
        // Resolves without a value on Android
        call.resolve()
    }

    @PluginMethod
    fun getBadgeNumber(call: PluginCall) {
        // Resolves without a value on Android
        call.resolve()
    }

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) {
        // Resolves without a value on Android
        call.resolve()
    }

    companion object {

        object Key {

            const val CHANNEL = "channel"
            const val SUBSCRIBED_CHANNELS = "channels"

        }

        enum class Event(val eventName: String) {

            /**
             * Its eventName is the name JavaScript listeners subscribe to for forwarded push
             * payloads.
             */
            MESSAGE_PUSHED("messagePushed")

        }

        private object LogMessage {

            const val CHANNEL_NOT_PROVIDED = "`channel` not provided"

        }

    }

}
