/*
 * Holds three string key constants shared within the gallery package.
 */
package com.fendator.capacitor.plugin.ImageGallery

object Constant {
    const val EXTRA_CSRF_TOKEN = "csrfToken"
    const val EXTRA_DISPLAY_INDEX = "displayIndex"
    const val EXTRA_DOWNLOAD_ENABLED = "downloadEnabled"
}
