package com.fendator.capacitor.app.migration

import java.io.File

/**
 * Finds the Chrome cookie database the app's WebView keeps under the app's data directory.
 */
class CapacitorWebViewDataProvider(private val dataDir: String) : WebViewDataProvider {
    /**
     * The first existing of app_webview/Default/Cookies (current WebView versions) and
     * app_webview/Cookies (older versions); null when neither exists.
     */
    override val cookiesFile: File?
        get() = COOKIES_PATHS.map { File(dataDir, it) }.firstOrNull { it.exists() }

    private companion object {
        /**
         * Order matters: the first path that exists wins, so the current layout is used when both
         * files are present.
         */
        val COOKIES_PATHS = listOf("app_webview/Default/Cookies", "app_webview/Cookies")
    }
}
