/*
 * Reports what start() found and whether a migration is needed.
 */
package com.fendator.capacitor.app.migration

interface SessionExtractor {
    val isSessionCookieFound: Boolean
    val foundCookies: Array<CapacitorCookie>
    val isMigrationNeeded: Boolean

    fun start()
}
