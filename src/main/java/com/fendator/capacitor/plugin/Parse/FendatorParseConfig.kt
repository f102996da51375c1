/*
 * Holds process-wide Parse, Firebase and notification settings read from a Capacitor config JSON
 * stream. Every property is publicly readable but only load can set it, so values stay at their
 * defaults until load runs, and calling load again overwrites all of them.
 */
package com.fendator.capacitor.plugin.Parse

import com.getcapacitor.util.JSONUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

object FendatorParseConfig {

    var appSlug = ""
        private set
    var serverUrl = ""
        private set
    var applicationId = ""
        private set
    var clientKey = ""
        private set
    var isUpdateNotificationsEnabled = false
        private set
    var showNotificationsWhileVisible = false
        private set
    var notificationBackgroundColor = "#ffffff"
        private set
    var firebaseApiKey = ""
        private set
    var firebaseAppId = ""
        private set
    var firebaseProjectId = ""
        private set

    /**
     * Reads Capacitor config JSON; plugins.extra and plugins.FendatorParse must exist or
     * getJSONObject throws, while missing individual keys fall back to defaults.
     */
    fun load(inputStream: InputStream) {
        // use closes the reader and the wrapped stream even if parsing throws, so callers must not
        // reuse the stream afterwards.
        BufferedReader(InputStreamReader(inputStream)).use { buffer ->
            val jsonString = buffer.readText()
            // A malformed document or a missing plugins or extra object makes these calls throw
            // JSONException before any property changes.
            val pluginsJson = JSONObject(jsonString).getJSONObject("plugins")

            val extraConfig = pluginsJson.getJSONObject("extra")
            appSlug =  JSONUtils.getString(extraConfig, "slug", "")

            // If FendatorParse is absent this throws after appSlug has already been updated,
            // leaving the other properties unchanged.
            val parseConfig = pluginsJson.getJSONObject("FendatorParse")
            // Dotted keys such as android.updateNotifications are looked up as nested paths by
            // JSONUtils, so android.firebase.apiKey reads
            // plugins.FendatorParse.android.firebase.apiKey.
            isUpdateNotificationsEnabled = JSONUtils.getBoolean(parseConfig, "android.updateNotifications", false)
            showNotificationsWhileVisible = JSONUtils.getBoolean(parseConfig, "android.showNotificationsWhileVisible", false)
            // Stored as given; the string is not checked to be a valid color.
            notificationBackgroundColor = JSONUtils.getString(parseConfig, "android.backgroundColor", "#ffffff")
            serverUrl = JSONUtils.getString(parseConfig, "server", "")
            applicationId = JSONUtils.getString(parseConfig, "applicationId", "")
            clientKey = JSONUtils.getString(parseConfig, "clientKey", "")
            firebaseApiKey = JSONUtils.getString(parseConfig, "android.firebase.apiKey", "")
            firebaseAppId = JSONUtils.getString(parseConfig, "android.firebase.applicationId", "")
            firebaseProjectId = JSONUtils.getString(parseConfig, "android.firebase.projectId", "")
        }
    }

}
