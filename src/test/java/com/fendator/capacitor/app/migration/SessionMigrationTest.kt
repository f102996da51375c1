package com.fendator.capacitor.app.migration

import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import androidx.preference.PreferenceManager
import com.fendator.capacitor.BridgeHarness
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider.Companion.PREF_KEY_APP_VERSION_CODE
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider.Companion.PREF_KEY_WEBVIEW_HOSTNAME
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

/**
 * App reads the cookie database and the stored app info in onCreate, before a test body could
 * write them. So each case writes them where the app keeps them and runs the real App.onCreate
 * again, as the first start after an update would; the current app has version code 1 and
 * hostname "localhost". The application is created lazily, so clearFirebase runs before it.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SessionMigrationTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The first of the paths CapacitorWebViewDataProvider tries.
     */
    private val cookiesFile get() = File(app.applicationInfo.dataDir, "app_webview/Default/Cookies")

    /** App.onCreate initializes Firebase's default app, which outlives a Robolectric test. */
    @Before @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /** Writes Chrome's cookies table: (host, name) rows, each valid for a day more. */
    private fun writeCookies(vararg rows: Pair<String, String>) {
        // Deleted first, so CREATE TABLE does not fail on a table left by an earlier case.
        cookiesFile.delete()
        cookiesFile.parentFile!!.mkdirs()
        // As the WebView writes expires_utc: microseconds since 1601.
        val expires = (System.currentTimeMillis() / 1000 + 11644473600L + 86400) * 1_000_000
        SQLiteDatabase.openOrCreateDatabase(cookiesFile, null).use { db ->
            db.execSQL("CREATE TABLE cookies (host_key TEXT, name TEXT, value TEXT, expires_utc INTEGER)")
            rows.forEach { (host, name) ->
                db.execSQL("INSERT INTO cookies VALUES (?, ?, ?, ?)", arrayOf(host, name, "v-$name", expires))
            }
        }
    }

    /** Stores the app info of the earlier version (null: none) and runs App.onCreate again. */
    private fun restart(versionCode: Int?, hostname: String?): SessionExtractor {
        // clear() drops what earlier cases stored, so a null argument really means absent.
        val editor = prefs.edit().clear()
        versionCode?.let { editor.putInt(PREF_KEY_APP_VERSION_CODE, it) }
        hostname?.let { editor.putString(PREF_KEY_WEBVIEW_HOSTNAME, it) }
        editor.commit()
        // The previous onCreate initialized Firebase, so it is cleared again before the next one.
        clearFirebase()
        app.onCreate()
        // !! asserts that onCreate built an extractor.
        return app.sessionExtractor!!
    }

    /** Starts MainActivity; its WebView then reports a finished load as a device's does. */
    private fun startActivity() = BridgeHarness().also { harness ->
        // Robolectric's WebView reports progress 0; Capacitor's onPageFinished tells its listeners
        // only at 100.
        val provider = ReflectionHelpers.getField<Any>(harness.webView, "mProvider")
        val type = Class.forName("android.webkit.WebViewProvider")
        // The proxy forwards every call to the real provider and only changes getProgress to 100.
        val loaded = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "getProgress") 100 else method.invoke(provider, *args.orEmpty())
        }
        ReflectionHelpers.setField(harness.webView, "mProvider", loaded)
    }

    /** Drives the bridge's WebView client through a page load; returns the backend's cookies as
     * they were once the page had started. */
    private fun loadPage(harness: BridgeHarness): String? {
        val client = shadowOf(harness.webView).webViewClient
        // Cookies are read between started and finished, once the migration has had its chance to
        // set them.
        client.onPageStarted(harness.webView, "https://localhost", null)
        val cookies = CookieManager.getInstance().getCookie("https://localhost")
        client.onPageFinished(harness.webView, "https://localhost")
        harness.idle()
        return cookies
    }

    @Test
    fun updateWithNewHostnameSetsTheSessionCookieForTheBackendWhenThePageStarts() {
        writeCookies("old.example.com" to "sid_1")
        restart(0, "old.example.com")
        val harness = startActivity()
        // No cookie is set for the backend before any page starts.
        assertNull(CookieManager.getInstance().getCookie("https://localhost"))

        // getCookie joins name and value; writeCookies stored the value as "v-" plus the name.
        assertEquals("sid_1=v-sid_1", loadPage(harness))
        // The listener removed itself once the page had loaded: the next load sets nothing.
        CookieManager.getInstance().removeAllCookies(null)
        assertNull(loadPage(harness))
    }

    @Test
    fun updateWithTheSameHostnameMigratesNothing() {
        writeCookies("old.example.com" to "sid_1")
        // The stored hostname equals the current one, so nothing needs migrating.
        assertFalse(restart(0, "localhost").isMigrationNeeded)
        assertNull(loadPage(startActivity()))
    }

    @Test
    fun storedAppInfoDecidesWhetherAndWhichCookiesAreRead() {
        writeCookies("old.example.com" to "sid_1", "old.example.com" to "fendator_1")
        // The same version code skips everything, whatever hostname was stored.
        val unchanged = restart(1, "old.example.com")
        assertFalse(unchanged.isMigrationNeeded || unchanged.isSessionCookieFound)
        // The skipped run left the stored hostname untouched.
        assertEquals("old.example.com", prefs.getString(PREF_KEY_WEBVIEW_HOSTNAME, null))

        // A first start compares the session cookie's host; the session cookie moves to the
        // backend URL, the others to the new domain.
        val first = restart(null, null)
        assertTrue(first.isMigrationNeeded)
        // Follows the row order: sid_1 goes to the backend URL, fendator_1 to the dot-prefixed
        // domain.
        assertEquals(listOf("https://localhost", ".localhost"), first.foundCookies.map { it.host })
        // Each keeps the day it had left.
        first.foundCookies.forEach {
            // Max-Age is read from the cookie's string form.
            val maxAge = Regex("Max-Age=(-?\\d+)").find(it.toString())!!.groupValues[1].toLong()
            // 86400 less the seconds that passed since writeCookies; 86000 leaves 400 s of slack.
            assertTrue("$it", maxAge in 86000..86400)
        }
        // The migration run stores the current version code and hostname.
        assertEquals(1, prefs.getInt(PREF_KEY_APP_VERSION_CODE, -1))
        assertEquals("localhost", prefs.getString(PREF_KEY_WEBVIEW_HOSTNAME, null))

        // A version code without a hostname is no stored info, so again the cookie's host counts.
        writeCookies("localhost" to "sid_1")
        // The cookie's host already is localhost, so no migration is needed.
        assertFalse(restart(0, null).isMigrationNeeded)
    }

    @Test
    fun parserKeepsAllowedPrefixesAndPrefersTheCurrentHostAmongDuplicates() {
        writeCookies(
            "old.example.com" to "sid_a", ".localhost" to "sid_b", "localhost" to "sid_c",
            "old.example.com" to "fendator_a", ".localhost" to "fendator_b", "a.example.com" to "sb_media_token_a",
            "localhost" to "SID_x", "localhost" to "xsid_y", "localhost" to "session",
        )
        val parser = FendatorCookieFileParser()
        // cleanup = false keeps every row with an allowed prefix; SID_x, xsid_y and session do not
        // start with one and are dropped.
        parser.parseExistingCookies(cookiesFile, "localhost", cleanup = false)
        assertEquals(
            listOf("sid_a", "sid_b", "sid_c", "fendator_a", "fendator_b", "sb_media_token_a"),
            parser.foundCookies.map { it.name },
        )
        // Cleanup keeps one per prefix: the current host, host-only before a domain cookie.
        parser.parseExistingCookies(cookiesFile, "localhost")
        // sid_c on localhost beats sid_b on .localhost and sid_a; fendator_b beats fendator_a from
        // another host; the single sb_media_token_ row stays.
        assertEquals(listOf("sid_c", "fendator_b", "sb_media_token_a"), parser.foundCookies.map { it.name })

        writeCookies("old.example.com" to "sid_a", ".localhost" to "sid_b")
        parser.parseExistingCookies(cookiesFile, "localhost")
        // With no host-only localhost row, the .localhost domain cookie wins over old.example.com.
        assertEquals("sid_b", parser.getSessionCookie()?.name)
    }
}
