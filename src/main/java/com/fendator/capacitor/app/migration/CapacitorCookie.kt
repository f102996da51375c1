/*
 * Holds one cookie for migration and formats it as a cookie string for CookieManager. Gson
 * converts it to and from JSON for storage.
 */
package com.fendator.capacitor.app.migration

import com.google.gson.Gson
import com.fendator.capacitor.util.cookies.LdapTimestampParser
import com.fendator.capacitor.util.system.TimeHelper

data class CapacitorCookie(var host: String, val name: String, val value: String, val expires: String) {
    val isSessionCookie: Boolean get() {
        // Session cookies are recognised by their 'sid_' prefix.
        return name.startsWith("sid_")
    }

    fun getCompleteHostUrl(): String {
        if (this.host.startsWith(HTTPS_URL_PREFIX)) return this.host
        return HTTPS_URL_PREFIX + this.host
    }

    /**
     * Max-Age is the expiry in seconds minus TimeHelper.now converted from milliseconds. For
     * example, an expiry of 1,000,100 s with now at 1,000,000,000 ms gives Max-Age=100. A past
     * expiry gives a negative value, which expires the cookie.
     */
    override fun toString(): String {
        // Calculate the number of seconds remaining.
        val seconds = LdapTimestampParser.getUnixTimestamp(expires) - TimeHelper.now / 1000
        // Every cookie gets path=/, Secure, HttpOnly and SameSite=None, whatever its original
        // attributes were.
        return "${this.name}=${this.value}; path=/; Max-Age=$seconds; Secure; HttpOnly; SameSite=None"
    }

    fun serialize(): String {
        return Gson().toJson(this)
    }

    companion object {
        private const val HTTPS_URL_PREFIX = "https://"

        fun deserialize(jsonString: String?): CapacitorCookie? {
            // Null or empty input returns null before Gson is called.
            if (jsonString == null || jsonString.isEmpty()) {
                return null
            }
            return Gson().fromJson(jsonString, CapacitorCookie::class.java)
        }
    }
}
