package com.fendator.capacitor.app.migration

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.getcapacitor.Logger
import java.io.File

/**
 * Parses cookies from the webview Chrome DB file.
 */
class FendatorCookieFileParser(
) : CookieFileParser {
    /**
     * We only need cookies that start with these prefixes:
     * - sid_
     * - fendator_
     * - sb_media_token_
     */
    private val cookieNamePrefixAllowList = listOf(
        COOKIE_PREFIX_SESSION,
        COOKIE_PREFIX_FENDATOR,
        COOKIE_PREFIX_SECURE_MEDIA
    )

    /**
     * Assigning a list stores a mutable copy, so later clear() or add() calls never change the
     * caller's list.
     */
    override var foundCookies: MutableList<CapacitorCookie> = mutableListOf()
        set(cookies) {
            field = cookies.toMutableList()
        }

    /**
     * Parses the cookies from the given chrome db file
     * and stores the cookies with the allowed prefix in [foundCookies].
     */
    override fun parseExistingCookies(cookiesFile: File, currentHostname: String, cleanup: Boolean) {
        // Results from an earlier call are dropped first, so repeated calls never collect the same
        // cookie twice.
        foundCookies.clear()

        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = getCookiesDatabase(cookiesFile)
            // A null cursor means the table had no rows; getAllCookiesFromDb has already closed
            // both cursor and database in that case.
            cursor = getAllCookiesFromDb(db) ?: return

            // getAllCookiesFromDb leaves the cursor on the first row, so the loop reads that row
            // before advancing.
            while (!cursor.isAfterLast) {
                parseCookieDatabaseRecord(cursor)?.let { parsedCookie ->
                    if (shouldKeepCookie(parsedCookie)) {
                        foundCookies.add(parsedCookie)
                    }
                }
                cursor.moveToNext()
            }

            // It is possible to have multiple cookies with the same name
            if (cleanup) {
                // Reassigning goes through the setter, which copies the cleaned list into a new
                // mutable list.
                foundCookies = cleanupDuplicates(currentHostname)
            }

            // cleanup
            cursor.close()
            db.close()
        } catch (ex: SQLiteException) {
            // Only SQLiteException is caught. If it is thrown after opening, cursor and db are
            // closed here, and any cookies gathered so far stay in foundCookies.
            cursor?.close()
            db?.close()
            Logger.debug("Exception during opening of cookies database: ${ex.localizedMessage}")
        }
    }

    /**
     * Returns the session cookie (sid_) if found.
     */
    override fun getSessionCookie(): CapacitorCookie? {
        // When cleanup is off, several sid_ cookies may exist; the first one in row order wins.
        return foundCookies.firstOrNull { it.isSessionCookie }
    }

    /**
     * Returns the hostname of these cookies.
     */
    override val cookiesHostname: String
        get() = getSessionCookie()?.host ?: ""

    /**
     * Returns true, if at least the session cookie was found.
     */
    override val isSessionCookieFound: Boolean
        get() = getSessionCookie() != null

    /**
     * Updates the host of the found cookies.
     * For the session cookies, the host is replaced by [newBackendUrl]
     * For other secure cookies, the host is replaced by `".$newHostname"`.
     */
    override fun updateCookieHost(newHostname: String, newBackendUrl: String): List<CapacitorCookie> {
        val updatedCookies = foundCookies.map { cookie ->
            cookie.copy(
                host = if (cookie.isSessionCookie) {
                    // The session cookie takes the backend URL as given, with no leading dot;
                    // every other cookie gets a dot-prefixed host so it applies to subdomains. For
                    // example, "app.example.com" becomes ".app.example.com".
                    newBackendUrl
                } else {
                    ".$newHostname"
                }
            )
        }
        foundCookies = updatedCookies.toMutableList()
        return updatedCookies
    }

    /**
     * Returns an instance of the cookies database
     */
    fun getCookiesDatabase(file: File): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(
            file.absolutePath,
            null,
            SQLiteDatabase.OPEN_READONLY
        )
    }

    /**
     * Queries the cookies Chrome DB and returns a Cursor or null.
     */
    fun getAllCookiesFromDb(db: SQLiteDatabase): Cursor? {
        val cursor = db.rawQuery(QUERY_SELECT_COOKIES, null)
        // An empty result set yields null and closes the database too, so the caller must not
        // close it again.
        if (!cursor.moveToFirst()) {
            cursor.close()
            db.close()
            return null
        }
        return cursor
    }

    /**
     * Parses the found cookie from the cookies Chrome DB and returns a CapacitorCookie or null.
     */
    fun parseCookieDatabaseRecord(cursor: Cursor): CapacitorCookie? {
        val hostColumn = cursor.getColumnIndex(COL_HOST)
        val nameColumn = cursor.getColumnIndex(COL_NAME)
        val valueColumn = cursor.getColumnIndex(COL_VALUE)
        val expiresColumn = cursor.getColumnIndex(COL_EXPIRES)

        // getColumnIndex returns -1 for an unknown column, so a table without the expected schema
        // gives null for every row instead of throwing.
        if (hostColumn < 0 || nameColumn < 0 || valueColumn < 0 || expiresColumn < 0) {
            return null
        }

        val host = cursor.getString(hostColumn)
        val name = cursor.getString(nameColumn)
        val value = cursor.getString(valueColumn)
        val expires = cursor.getString(expiresColumn)

        // Rows missing any field, including an empty value, are skipped rather than producing a
        // partial cookie.
        if (host.isNullOrEmpty() || name.isNullOrEmpty() || value.isNullOrEmpty() || expires.isNullOrEmpty()) {
            return null
        }

        return CapacitorCookie(
            host = host,
            name = name,
            value = value,
            expires = expires
        )
    }

    /**
     * Checks if the given cookie has a valid prefix.
     */
    fun shouldKeepCookie(cookie: CapacitorCookie): Boolean {
        // The match is a case-sensitive prefix test on the name only; the host plays no part in
        // it.
        return cookieNamePrefixAllowList.any { allowedPrefix -> cookie.name.startsWith(allowedPrefix) }
    }

    /**
     * Cleanup duplicated cookies, if any.
     * Try to limit the amount of cookies stored in [foundCookies] to 1 cookie per prefix.
     */
    fun cleanupDuplicates(currentHostname: String): MutableList<CapacitorCookie> {
        val resultCookies = mutableListOf<CapacitorCookie>()
        cookieNamePrefixAllowList.forEach { allowedPrefix ->
            val found = foundCookies.filter { it.name.startsWith(allowedPrefix) }
            // A prefix with zero or one match is kept as it is. Output order follows the
            // allow-list order, not database order.
            if (found.size <= 1) {
                resultCookies.addAll(found)
                return@forEach
            }

            when (allowedPrefix) {
                COOKIE_PREFIX_SESSION -> {
                    // we want the sid_ cookie with the host of the current hostname - preferably not starting with a .
                    val currentSessions = found.filter { it.host.endsWith(currentHostname) }
                    if (currentSessions.isEmpty()) {
                        resultCookies.add(found.first())
                        return@forEach
                    }
                    // Among hosts ending in the current hostname, a host-only entry like
                    // "app.example.com" is preferred over a domain entry like ".app.example.com".
                    val result = currentSessions.firstOrNull { c -> !c.host.startsWith(".") } ?: currentSessions.first()
                    resultCookies.add(result)
                }
                COOKIE_PREFIX_FENDATOR, COOKIE_PREFIX_SECURE_MEDIA -> {
                    // all other cookies: prefer the one with the host of the current hostname
                    val result = found.firstOrNull { it.host.endsWith(currentHostname) } ?: found.first()
                    resultCookies.add(result)
                }
            }
        }
        return resultCookies
    }

    companion object {
        private const val COL_HOST = "host_key"
        private const val COL_NAME = "name"
        private const val COL_VALUE = "value"
        private const val COL_EXPIRES = "expires_utc"

        private const val QUERY_SELECT_COOKIES = "SELECT host_key, name, value, expires_utc FROM cookies"

        const val COOKIE_PREFIX_FENDATOR = "fendator_"
        const val COOKIE_PREFIX_SESSION = "sid_"
        const val COOKIE_PREFIX_SECURE_MEDIA = "sb_media_token_"
    }
}
