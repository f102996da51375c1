/*
 * Contract for PdfPresenter: a URL check, then downloading and showing a PDF with an optional
 * completion callback.
 */
package com.fendator.capacitor.plugin.PdfViewer

interface PdfPresenterInterface {
    fun isValidUrl(url: String): UrlValidationResponse
    fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((Boolean) -> Unit)? = null)
}
