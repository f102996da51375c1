package com.fendator.capacitor.plugin.PdfViewer

import android.os.Handler
import android.os.Looper

import com.fendator.capacitor.network.FileDownloader

import java.util.concurrent.Executors

class PdfPresenter: PdfPresenterInterface {
    override fun isValidUrl(url: String): UrlValidationResponse {
        // Checks run in order and the first failure's message is returned; a blank url fails
        // before anything else.
        if (url.trim().isEmpty()) {
            return UrlValidationResponse(
                false,
                "Must provide a url to open"
            )
        }
        val urlLowercase = url.lowercase()
        // Matched case-insensitively, so "A.PDF" passes, and so does "x.pdf?token=abc", which has
        // a token query.
        if (!urlLowercase.endsWith(".pdf") && !urlLowercase.contains(".pdf?token=")) {
            return UrlValidationResponse(
                false,
                "Must provide a valid pdf link"
            )
        }
        if (!url.startsWith("https://")) {
            return UrlValidationResponse(
                false,
                "Cannot handle unsecure (http) urls"
            )
        }

        return UrlValidationResponse(
            true,
            "Vaild url"
        )
    }

    /**
     * show the pdf file for the given url
     *
     * @param {string} url - The url to the pdf which should be shown.
     */
    override fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((Boolean) -> Unit)?) {
        // A new single-thread executor is made on every call; it is shut down once its one task
        // has run, so its thread ends.
        val executor = Executors.newSingleThreadExecutor()

        executor.execute {
            // The viewer is opened on the main thread before the download starts, so the progress
            // bar appears while bytes load.
            Handler(Looper.getMainLooper()).post {
                pdfViewer.open()
            }

            // An empty byte array means the download failed.
            FileDownloader.downloadFile(url) { byteArray: ByteArray ->
                if (byteArray.isEmpty()) {
                    // download failed: close the viewer and report false
                    Handler(Looper.getMainLooper()).post {
                        pdfViewer.close()
                    }
                    // The callback runs on the download's thread, not the main thread, and can
                    // fire before the posted close or load has run.
                    callback?.invoke(false)
                    return@downloadFile
                }

                Handler(Looper.getMainLooper()).post {
                    pdfViewer.load(byteArray)
                }
                callback?.invoke(true)
            }
        }
        executor.shutdown()
    }
}
