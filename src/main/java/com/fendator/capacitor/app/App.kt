/*
 * Sets up process-wide state when the application starts. onCreate runs three steps in a fixed
 * order. First it builds and starts the session extractor from the app data directory, stored
 * migration preferences and the Capacitor config. Next it turns on cookie acceptance in the
 * WebView CookieManager. Last it loads the bundled config to decide whether Parse is initialized.
 * The extractor is kept in a public field so code holding the App instance can reach it after
 * startup.
 */
package com.fendator.capacitor.app

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import com.getcapacitor.CapConfig
import com.lanroZo.ParseInitializer
import com.fendator.capacitor.app.migration.CapacitorWebViewDataProvider
import com.fendator.capacitor.app.migration.CookieFileParser
import com.fendator.capacitor.app.migration.MigrationPreferencesProvider
import com.fendator.capacitor.app.migration.PackageManagerVersionCodeProvider
import com.fendator.capacitor.app.migration.SessionExtractor
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider
import com.fendator.capacitor.app.migration.FendatorCookieFileParser
import com.fendator.capacitor.app.migration.FendatorSessionExtractor
import com.fendator.capacitor.app.migration.VersionCodeProvider
import com.fendator.capacitor.app.migration.WebViewDataProvider
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.fendator.capacitor.util.androidx.PreferenceWrapper
import java.io.InputStream

class App : Application() {
    /**
     * Stays null until onCreate has run initializeSessionExtractor.
     */
    var sessionExtractor: SessionExtractor? = null

    override fun onCreate() {
        super.onCreate()
        initializeSessionExtractor()
        initializeCookieManager()
        initializeParse()
    }

    /**
     * Builds the session extraction chain from the WebView data directory, stored app info and the
     * Capacitor config, then starts it. onCreate calls this first.
     */
    private fun initializeSessionExtractor() {
        // applicationInfo.dataDir is the app's private data directory, which is given to the
        // provider as the place to look for WebView data.
        val webViewDataDirectory = applicationInfo.dataDir
        val sessionCookiesProvider = CapacitorWebViewDataProvider(webViewDataDirectory)
        val preferenceWrapper = DefaultSharedPreferenceWrapper(applicationContext)
        val versionCodeProvider = PackageManagerVersionCodeProvider(applicationContext)
        // The preferences provider later reads the hostname, and the backendUrl of the extra
        // plugin config, from this object.
        val appConfig = CapConfig.loadDefault(applicationContext)
        val migrationPrefsProvider =
            SharedPrefsMigrationPreferencesProvider(preferenceWrapper, versionCodeProvider, appConfig)

        val cookieFileParser = FendatorCookieFileParser()
        val sessionExtractor = FendatorSessionExtractor(
            sessionCookiesProvider, migrationPrefsProvider, cookieFileParser,
        )
        // Assigned before start() so that the field is already set while the extractor runs.
        this.sessionExtractor = sessionExtractor

        sessionExtractor.start()
    }

    private fun initializeCookieManager() {
        // This static setting has to be applied before CookieManager.getInstance() or any WebView
        // is created in the process, so it comes first.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    private fun initializeParse() {
        // assets.open throws IOException if capacitor.config.json is missing, and that would abort
        // onCreate.
        val appConfigFileInputStream: InputStream = assets.open(CAPACITOR_CONFIG_FILENAME)
        // Runs before the slug check, because that check reads FendatorParseConfig.appSlug.
        FendatorParseConfig.load(appConfigFileInputStream)

        // If the playground app is running we don't need to init parse
        if (FendatorParseConfig.appSlug == SLUG_PLAYGROUND) return

        val parseInitializer = ParseInitializer()
        parseInitializer.initialize(applicationContext)
    }

    // --------------------------------------------------------------------
    // Keys
    // --------------------------------------------------------------------

    private companion object {
        const val SLUG_PLAYGROUND = "playground"
        const val CAPACITOR_CONFIG_FILENAME = "capacitor.config.json"
    }
}
