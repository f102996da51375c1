/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK
 * (com.parse), which no registry here serves. Only the members this app calls are provided. There
 * is no Parse server behind it; the current installation is kept in the app's SharedPreferences.
 */
package com.parse

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The installation of this app on this device, as a JSON object saved in the preferences of the
 * context given to Parse.initialize. Changes stay on this instance until saveInBackground.
 */
class ParseInstallation private constructor(private val data: JSONObject) {

    /**
     * A random UUID generated and saved the first time the current installation is read.
     */
    val installationId: String
        get() = data.getString(KEY_INSTALLATION_ID)

    var deviceToken: String?
        get() = if (data.isNull(KEY_DEVICE_TOKEN)) null else data.getString(KEY_DEVICE_TOKEN)
        set(value) {
            data.put(KEY_DEVICE_TOKEN, value)
        }

    /**
     * Returns null while nothing has been saved under the key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getList(key: String): List<T>? {
        val array = data.optJSONArray(key) ?: return null
        return List(array.length()) { array.get(it) as T }
    }

    internal fun put(key: String, list: List<Any?>) {
        data.put(key, JSONArray(list))
    }

    /**
     * Writes the installation to the preferences at once; the callback runs afterwards on the main
     * looper, with a ParseException if the write failed.
     */
    fun saveInBackground(callback: ((ParseException?) -> Unit)? = null) {
        val saved = Parse.preferences().edit().putString(KEY_CURRENT_INSTALLATION, data.toString()).commit()
        val error = if (saved) null else ParseException("The installation could not be saved.")
        Handler(Looper.getMainLooper()).post { callback?.invoke(error) }
    }

    companion object {
        private const val KEY_CURRENT_INSTALLATION = "currentInstallation"
        private const val KEY_INSTALLATION_ID = "installationId"
        private const val KEY_DEVICE_TOKEN = "deviceToken"

        /**
         * Reads the saved installation; throws IllegalStateException before Parse.initialize.
         */
        @JvmStatic
        @Synchronized
        fun getCurrentInstallation(): ParseInstallation {
            val preferences = Parse.preferences()
            val data = preferences.getString(KEY_CURRENT_INSTALLATION, null)?.let { JSONObject(it) } ?: JSONObject()
            if (!data.has(KEY_INSTALLATION_ID)) {
                data.put(KEY_INSTALLATION_ID, UUID.randomUUID().toString())
                preferences.edit().putString(KEY_CURRENT_INSTALLATION, data.toString()).commit()
            }
            return ParseInstallation(data)
        }
    }
}
