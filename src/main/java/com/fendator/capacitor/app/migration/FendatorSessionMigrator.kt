package com.fendator.capacitor.app.migration

import com.getcapacitor.Bridge

/**
 * Responsible for migrating the existing session cookies to the new app version.
 */
class FendatorSessionMigrator(
    private val capacitorBridge: Bridge
) : SessionMigrator {
    /**
     * Performs the migration of the session cookies to the new app version.
     */
    override fun performMigration(sessionExtractor: SessionExtractor) {
        // Without a session cookie nothing is migrated, even when other allowed cookies were
        // found.
        if (!sessionExtractor.isMigrationNeeded) return

        if (sessionExtractor.isSessionCookieFound) {
            val cookies = sessionExtractor.foundCookies
            migrateCookies(cookies) {
                // do nothing
            }
        }
    }

    /**
     * Registers a WebView listener that migrates the given cookies.
     * Calls [onComplete] directly if there are no cookies.
     *
     * @param cookies The [CapacitorCookie] array of the cookies that should be migrated.
     */
    override fun migrateCookies(cookies: Array<CapacitorCookie>, onComplete: () -> Unit) {
        if (cookies.isEmpty()) {
            onComplete()
            return
        }

        // The listener removes itself once it has finished, so the cookies are migrated only once
        // per call.
        val cookieListener = CookieMigratorWebViewListener(cookies) { listener ->
            // Capacitor calls onPageLoaded while iterating its listener list, so the removal is
            // posted to run after that loop.
            capacitorBridge.executeOnMainThread { capacitorBridge.removeWebViewListener(listener) }
            onComplete()
        }

        // Migration runs later, through WebView callbacks, so this method returns before any
        // cookie is written.
        capacitorBridge.addWebViewListener(cookieListener)
    }
}
