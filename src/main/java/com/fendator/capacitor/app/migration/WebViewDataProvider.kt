package com.fendator.capacitor.app.migration

import java.io.File

/**
 * Locates WebView data files; CapacitorWebViewDataProvider looks under the app's data directory.
 */
interface WebViewDataProvider {
    /**
     * The WebView's cookie database, or null when there is none.
     */
    val cookiesFile: File?
}
