package com.fendator.capacitor.plugin.ImageGallery.securemedia

/**
 * Keeps the secure media settings of the last gallery opened with a csrf token; each setup
 * replaces the previous values.
 */
object SecureMediaTokenRepository {
    /**
     * null until the first setup.
     */
    var config: CapacitorSecureMediaConfig? = null
        private set
    var csrfToken: String? = null
        private set
    /**
     * The sb_media_token_ cookie's value, null when the WebView holds no such cookie.
     */
    var token: String? = null
        private set

    /**
     * All three are replaced together, so a null token clears the previous one.
     */
    fun setup(config: CapacitorSecureMediaConfig, csrfToken: String, token: String?) {
        this.config = config
        this.csrfToken = csrfToken
        this.token = token
    }
}
