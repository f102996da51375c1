/*
 * Declares how cookies are read from a WebView cookie file, how the session cookie is picked out,
 * and how cookie hosts are rewritten for a new hostname.
 */
package com.fendator.capacitor.app.migration

import java.io.File

interface CookieFileParser {
    var foundCookies: MutableList<CapacitorCookie>
    fun getSessionCookie(): CapacitorCookie?
    val isSessionCookieFound: Boolean
    val cookiesHostname: String

    fun updateCookieHost(newHostname: String, newBackendUrl: String): List<CapacitorCookie>

    fun parseExistingCookies(cookiesFile: File, currentHostname: String, cleanup: Boolean = true)
}
