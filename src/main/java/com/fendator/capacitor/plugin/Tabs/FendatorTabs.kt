package com.fendator.capacitor.plugin.Tabs

import android.app.Activity
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * In-app browser: each open call shows a [ModalView] tab, whose tabId is the callback id of that
 * call. The other methods address an open tab by that tabId.
 */
@CapacitorPlugin(name = "FendatorTabs")
class FendatorTabs : Plugin() {

    /**
     * The open tabs, keyed by the callback id of the call that opened them; ModalView removes its
     * entry when it closes.
     */
    val modalViews: MutableMap<String, ModalView> = HashMap()

    override fun load() {
        super.load()
        // The companion's notifyListeners sends through this, so events go to the plugin loaded
        // last.
        instance = this
    }

    @PluginMethod
    fun open(call: PluginCall) {
        // One ModalView per open call; two open calls give two tabs.
        val modalView = ModalView(this, FILE_UPLOAD_CALLBACK)
        modalViews[call.callbackId] = modalView
        // openModal resolves {tabId} itself, or rejects when theme is missing. The tab's WebView
        // takes the user agent of the app's WebView, whose settings may only be read on the main
        // thread.
        bridge.executeOnMainThread {
            modalView.openModal(call, bridge.webView.settings.userAgentString)
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        // getModalView has already rejected the call when it returns null.
        val modalView = getModalView(call) ?: return
        modalView.close()
        call.resolve()
    }

    @PluginMethod
    fun setTitle(call: PluginCall) {
        val modalView = getModalView(call) ?: return
        modalView.setTitle(call.getString("title"))
        call.resolve()
    }

    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val modalView = getModalView(call) ?: return
        // The top bar is changed on the main thread; an empty config only removes the button.
        bridge.executeOnMainThread {
            modalView.setRightButton(call.getObject("buttonRight", JSObject()))
            call.resolve()
        }
    }

    /**
     * Hands the file chosen in the system chooser, or null when nothing was chosen, to the tab that
     * opened the chooser. The saved call is the open call of that tab.
     */
    @ActivityCallback
    private fun onFileUploadResult(call: PluginCall?, result: ActivityResult) {
        // A cancelled chooser and a RESULT_OK without data both pass null.
        val uri = if (result.resultCode == Activity.RESULT_OK) result.data?.data else null
        // A null call, or a tab closed in the meantime, finds no entry and the result is dropped.
        modalViews[call?.callbackId]?.onFileUploadSelected(uri)
    }

    /**
     * The tab named by the call's tabId; an unknown tabId rejects the call and gives null.
     */
    private fun getModalView(call: PluginCall): ModalView? {
        // A missing tabId gives null, which matches no key, so the call is rejected.
        val tabId = call.getString("tabId")
        val modalView = modalViews[tabId]
        if (modalView == null) {
            call.reject("No open tab with tabId `$tabId`")
        }
        return modalView
    }

    /**
     * The events sent to the web side, by their JS names.
     */
    enum class Event(val eventName: String) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError")
    }

    companion object {

        /** The name of the activity-result callback for the file chooser. */
        private const val FILE_UPLOAD_CALLBACK = "onFileUploadResult"

        /** The loaded plugin, set in load(). */
        lateinit var instance: FendatorTabs
            /**
             * Reading it before any load() throws, as it is lateinit.
             */
            private set

        /**
         * Sends event with data to the web side, adding the tabId (the callback id of the tab's
         * open call) to data.
         */
        fun notifyListeners(call: PluginCall, event: Event, data: JSObject) {
            // data is changed in place, so a JSObject reused for another event carries this tabId.
            data.put("tabId", call.callbackId)
            instance.notifyListeners(event.eventName, data)
        }
    }
}
