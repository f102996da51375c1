/*
 * Sets up the Parse SDK and a Firebase app from the values in FendatorParseConfig, then registers
 * this device for push. initialize applies the Parse configuration first and the Firebase options
 * second, then asks Firebase for an instance id asynchronously. The completion listener stores the
 * token on the current Parse installation and marks initialization done through
 * ParseInitializationListener. Saving the installation and subscribing to push both run in
 * background callbacks, so log lines and the initialized flag can come before they finish.
 */
package com.lanroZo

import android.content.Context
import com.getcapacitor.Logger
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import org.json.JSONException

/**
 * Initializes Parse and Firebase from FendatorParseConfig, then registers the Firebase device
 * token on the current Parse installation.
 */
internal class ParseInitializer {
    private val config = FendatorParseConfig

    private companion object {
        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"

            const val SET_SERVER = "$LOG_PREFIX building parse configuration for"
            const val UPDATE_TOKEN = "$LOG_PREFIX updating device token."
            const val INIT_SUBSCRIBING = "$LOG_PREFIX Initializing Parse and subscribing to default channel ..."
            const val APP_INIT = "$LOG_PREFIX onApplicationCreate"
            const val FIREBASE_INIT = "$LOG_PREFIX onFirebaseInit"
            const val ERROR_APP_INIT = "$LOG_PREFIX onApplicationCreate failed."
            const val RECEIVED_TOKEN = "$LOG_PREFIX obtained deviceToken"
            const val SUCCESSFUL_INIT = "$LOG_PREFIX initialized successfully, deviceToken"
            const val ERROR_EMPTY_PARSE_KEY = "$LOG_PREFIX 'key' is empty or missing."
            const val ERROR_TASK_RESULT_NULL = "$LOG_PREFIX task result is null."
            const val ERROR_NULL_TOKEN = "$LOG_PREFIX deviceToken is null."
            const val ERROR_EMPTY_FIREBASE_KEY = "$LOG_PREFIX 'android.firebase.key' is empty or missing."
            const val ERROR_INVALID_TOKEN = "$LOG_PREFIX unable to obtain deviceToken."
            const val ERROR_SUBSCRIBE_FAILED = "$LOG_PREFIX failed to subscribe for push"
            const val ERROR_INIT_FAILED = "$LOG_PREFIX failed to initialize"
            const val SUBSCRIBE_BROADCAST = "$LOG_PREFIX successfully subscribed to the broadcast channel."
        }
    }
    /**
     * Parse must be initialized before the token callback touches ParseInstallation, and Firebase
     * before FirebaseInstanceId.getInstance() runs. Only JSONException is logged and swallowed;
     * anything else, including the IllegalStateException raised for empty config values, goes back
     * to the caller.
     */
    fun initialize(appContext: Context) {
        try {
            Logger.debug(LogMessage.APP_INIT)
            Parse.initialize(createParseConfig(Parse.Configuration.Builder(appContext)))
            Logger.info(LogMessage.FIREBASE_INIT)
            FirebaseApp.initializeApp(appContext, createFirebaseOptions())
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(::fetchDeviceTokenFromTaskResult)
        } catch (exception: JSONException) {
            exception.printStackTrace()
            Logger.error(LogMessage.ERROR_APP_INIT + ": " + exception)
        } catch (exception: Exception) {
            throw exception
        }
    }

    /**
     * Any empty server URL, application id or client key throws before the builder is touched;
     * otherwise the builder gets exactly these three values.
     */
    @Throws(IllegalStateException::class)
    fun createParseConfig(configBuilder: Parse.Configuration.Builder): Parse.Configuration {
        listOf(config.serverUrl, config.applicationId, config.clientKey).forEach {
            if (it.isEmpty()) {
                throw IllegalStateException(LogMessage.ERROR_EMPTY_PARSE_KEY)
            }
        }
        Logger.debug(LogMessage.SET_SERVER + " " + config.serverUrl)
        return configBuilder.server(config.serverUrl)
            .applicationId(config.applicationId)
            .clientKey(config.clientKey)
            .build()
    }

    @Throws(JSONException::class)
    fun createFirebaseOptions(): FirebaseOptions {
        // Same guard as createParseConfig for the Firebase API key, app id and project id.
        listOf(config.firebaseApiKey, config.firebaseAppId, config.firebaseProjectId).forEach {
            if (it.isEmpty()) {
                throw IllegalStateException(LogMessage.ERROR_EMPTY_FIREBASE_KEY)
            }
        }
        return FirebaseOptions.Builder()
            .setApiKey(config.firebaseApiKey)
            .setApplicationId(config.firebaseAppId)
            .setProjectId(config.firebaseProjectId).build()
    }

    /**
     * Runs whether the instance-id task succeeded or failed. A null result, or a failure surfacing
     * from task.result, is logged and ends here, so ParseInitializationListener is not told in
     * either case.
     */
    private fun fetchDeviceTokenFromTaskResult(task: Task<InstanceIdResult>) {
        val token: String
        try {
            // Task.result throws RuntimeExecutionException when the task failed (no network, no
            // Play services); the catch below logs it as an invalid token.
            val result = task.result
            if (result == null) {
                Logger.error(LogMessage.ERROR_TASK_RESULT_NULL)
                return
            }
            token = result.token
            Logger.debug(LogMessage.RECEIVED_TOKEN + ": " + token)
            updateDeviceToken(token)
            // updateDeviceToken has only queued the installation save by now, so this flag does
            // not wait for the save or the push subscription.
            ParseInitializationListener.setInitialized()
        } catch (exception: RuntimeExecutionException) {
            Logger.error(LogMessage.ERROR_INVALID_TOKEN + ": " + exception)
        }
    }

    /**
     * The save callback subscribes to push only when the save raised no error and the installation
     * still holds a non-null token. The INIT_SUBSCRIBING log at the end runs at once, before
     * either callback.
     */
    fun updateDeviceToken(token: String) {
        Logger.debug(LogMessage.UPDATE_TOKEN)
        val currentInstallation = ParseInstallation.getCurrentInstallation()
        currentInstallation.deviceToken = token
        currentInstallation.saveInBackground { parseError: ParseException? ->
            parseError?.let {
                Logger.error(LogMessage.ERROR_INIT_FAILED +": ${it.localizedMessage}")
                it.printStackTrace()
                return@saveInBackground
            }
            val deviceToken = ParseInstallation.getCurrentInstallation().deviceToken
            if (deviceToken == null) {
                Logger.error(LogMessage.ERROR_NULL_TOKEN)
                return@saveInBackground
            }
            Logger.info("${LogMessage.SUCCESSFUL_INIT}: $deviceToken")
            ParsePush.subscribeInBackground("") { error ->
                error?.let {
                    Logger.error(LogMessage.ERROR_SUBSCRIBE_FAILED + ": ${it.localizedMessage}")
                    it.printStackTrace()
                } ?: Logger.info(LogMessage.SUBSCRIBE_BROADCAST)
            }
        }
        Logger.info(LogMessage.INIT_SUBSCRIBING)
    }
}
