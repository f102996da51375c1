package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager
import com.fendator.capacitor.app.migration.FendatorCookieFileParser.Companion.COOKIE_PREFIX_SECURE_MEDIA

/**
 * Reads cookies the WebView's CookieManager holds.
 */
object CookieProvider {

    /**
     * The value of the first cookie for url whose name starts with sb_media_token_, or null when
     * there is none.
     */
    fun getSecureMediaToken(url: String): String? {
        // null when the WebView holds no cookie for url. For "sb_media_token_1=ab=c",
        // substringAfter splits at the first '=' and gives "ab=c".
        val cookies = CookieManager.getInstance().getCookie(url) ?: return null
        // CookieManager gives the cookies as "name=value; name2=value2".
        return cookies.split(";")
            .map { cookie -> cookie.trim() }
            .firstOrNull { cookie -> cookie.startsWith(COOKIE_PREFIX_SECURE_MEDIA) }
            ?.substringAfter("=")
    }
}
