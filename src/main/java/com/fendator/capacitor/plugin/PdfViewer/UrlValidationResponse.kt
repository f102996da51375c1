/*
 * Result of URL validation: response says whether the URL passed, and msg gives the reason used
 * when it is rejected.
 */
package com.fendator.capacitor.plugin.PdfViewer

class UrlValidationResponse(
    val response: Boolean,
    val msg: String
)
