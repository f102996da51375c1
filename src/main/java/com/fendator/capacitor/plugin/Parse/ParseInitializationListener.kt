package com.fendator.capacitor.plugin.Parse

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.getcapacitor.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks a one-way initialization flag and runs callbacks queued before it is set; both methods
 * are synchronized, so a callback added concurrently with setInitialized is either queued before
 * the loop or runs at once.
 */
object ParseInitializationListener {

    private val initializationHandlers = CopyOnWriteArrayList<Handler>()

    var isInitialized = false
        private set

    @Synchronized
    fun setInitialized() {
        if (isInitialized) {
            return
        }
        for (handler in initializationHandlers) {
            try {
                // dispatchMessage runs each callback synchronously on the calling thread, not on
                // the main looper; a throwing callback is logged and the remaining ones still run.
                handler.dispatchMessage(Message())
            } catch (exception: Exception) {
                Logger.error("${LogMessage.INIT_LISTENER_ERROR}$exception")
            }
        }
        Logger.info(LogMessage.INIT_FINISHED)
        isInitialized = true
    }

    @Synchronized
    fun addOnInitializedListener(callback: Handler.Callback) {
        if (isInitialized) {
            // Already initialized, so the callback runs immediately on the caller's thread instead
            // of being queued.
            callback.handleMessage(Message())
            return
        }
        val handler = Handler(Looper.getMainLooper(), callback)
        initializationHandlers.add(handler)
    }

    private object LogMessage {

        private const val LOG_PREFIX = "com.parse.push"

        const val INIT_FINISHED = "$LOG_PREFIX Finished initialization of firebase."
        const val INIT_LISTENER_ERROR = "$LOG_PREFIX Error on calling initialization listener: "

    }

}
