/*
 * Puts a fixed set of cookies into CookieManager whenever a page starts loading. When the page has
 * loaded, it writes them to disk and passes the listener itself to onComplete. Both steps repeat
 * for every page load.
 */
package com.fendator.capacitor.app.migration

import android.webkit.CookieManager
import android.webkit.WebView
import com.getcapacitor.WebViewListener

class CookieMigratorWebViewListener(
    private val cookies: Array<CapacitorCookie>,
    private val onComplete: (WebViewListener) -> Unit
) : WebViewListener() {
    override fun onPageStarted(webView: WebView?) {
        super.onPageStarted(webView)
        cookies.forEach {
            setCookie(it)
        }
    }

    override fun onPageLoaded(webView: WebView?) {
        super.onPageLoaded(webView)
        // The flush runs before onComplete, so the cookies are on disk by the time the caller is
        // notified.
        flushCookiesToDisk()
        onComplete(this)
    }

    private fun setCookie(cookie: CapacitorCookie) {
        CookieManager.getInstance().setCookie(cookie.getCompleteHostUrl(), cookie.toString())
    }

    private fun flushCookiesToDisk() {
        CookieManager.getInstance().flush()
    }
}
