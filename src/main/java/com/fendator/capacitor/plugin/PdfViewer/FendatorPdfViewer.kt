/*
 * Capacitor plugin whose launch call opens the PDF at the "url" option in a modal viewer.
 * PdfPresenter rejects blank, non-PDF or non-https URLs with a message. Otherwise a new PdfViewer
 * is built on the activity, and the call resolves with completed true or false once the download
 * finishes.
 */
package com.fendator.capacitor.plugin.PdfViewer

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "FendatorPdfViewer",
)
class FendatorPdfViewer : Plugin() {
    val presenter = PdfPresenter()

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }

        val validation = presenter.isValidUrl(url)
        if (validation.response) {
            val activity = bridge.activity
            val pdfViewer = PdfViewer(activity)
            presenter.showPdf(url, pdfViewer) { completed ->
                call.resolve(JSObject().put("completed", completed))
            }
        } else {
            call.reject(validation.msg)
        }
    }
}
