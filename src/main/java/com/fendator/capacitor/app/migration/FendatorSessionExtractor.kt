package com.fendator.capacitor.app.migration

import com.getcapacitor.Logger

/**
 * Responsible for parsing the existing session cookies from the webview data.
 * Starts the migration flow if necessary.
 */
class FendatorSessionExtractor(
    val webViewDataProvider: WebViewDataProvider,
    val migrationPreferencesProvider: MigrationPreferencesProvider,
    val cookieFileParser: CookieFileParser
) : SessionExtractor {
    /**
     * Version code of the current app.
     */
    private val currentVersionCode = migrationPreferencesProvider.currentVersionCode

    /**
     * Hostname of the current app.
     */
    private val currentAppHostname = migrationPreferencesProvider.currentHostname

    /**
     * Backend URL of the current app version.
     */
    private val currentBackendUrl = migrationPreferencesProvider.currentBackendUrl

    /**
     * `true`, if a session cookie was found.
     */
    override val isSessionCookieFound: Boolean
        get() = cookieFileParser.isSessionCookieFound

    override var isMigrationNeeded: Boolean = false
        private set

    /**
     * All found session and media related cookies (sid_, fendator_, sb_media_token_).
     */
    override val foundCookies: Array<CapacitorCookie>
        get() = cookieFileParser.foundCookies.toTypedArray()

    /**
     * Starts the session extraction.
     */
    override fun start() {
        val currentVersionCode = migrationPreferencesProvider.currentVersionCode
        val savedInfo = migrationPreferencesProvider.storedAppInfo

        // If storedAppInfo is null, it is the first app start
        // See if there is an old cookie and extract its info
        if (savedInfo == null) {
            parseAllExistingCookies()
            // On first start there is no stored hostname, so the session cookie's host is compared
            // instead. If no sid_ cookie exists, that host is "", which never ends with a
            // non-empty current hostname, so migration is flagged.
            determineIfMigrationIsNeededForCapacitorUpdate(cookieFileParser.cookiesHostname, false)
            return
        }

        // Check if the versionCode changed since the stored app info
        if (savedInfo.appVersionCode != currentVersionCode) {
            // After a version change, cookies are only parsed when the stored hostname differs,
            // which avoids reading the database on a normal update.
            determineIfMigrationIsNeededForCapacitorUpdate(savedInfo.hostnameUrl, true)
            return
        }

        debug("Skipping migration.")
    }

    /**
     * Collects all cookies matching the prefix list from the existing chrome DB file.
     */
    fun parseAllExistingCookies() {
        debug("Looking for sessionId in cookies.")

        // check if there is already a cookie file created
        val file = webViewDataProvider.cookiesFile
        if (file == null) {
            debug("Cookie file not found.")
            return
        }

        debug("Cookie file found at $file")
        // No cleanup flag is passed here, so the parser's default decides whether duplicates are
        // removed.
        cookieFileParser.parseExistingCookies(file, currentAppHostname)
    }

    /**
     * Determines whether a migration is needed because the hostname changed
     * and stores the current app info.
     */
    fun determineIfMigrationIsNeededForCapacitorUpdate(previousHostname: String, parseCookies: Boolean) {
        // The check is a suffix test, so a previous subdomain of the current hostname does not
        // count as a change.
        val isHostnameChanged = didHostnameChange(previousHostname)

        if (isHostnameChanged) {
            isMigrationNeeded = true
            if (parseCookies) {
                parseAllExistingCookies()
            }
            // Rewriting hosts happens only in memory on the parser's list; the database file is
            // opened read-only and is never written.
            cookieFileParser.updateCookieHost(currentAppHostname, currentBackendUrl)
        } else {
            debug("No migration is required. Skipping.")
        }

        // App info is stored on every path through here, so the next start with the same version
        // code skips the migration.
        migrationPreferencesProvider.storeAppInfo(currentVersionCode, currentAppHostname)
    }

    /**
     * Checks whether the hostname of the current app has changed.
     */
    fun didHostnameChange(previous: String) = !previous.endsWith(currentAppHostname)

    private fun debug(message: String) {
        Logger.debug(message)
    }
}
