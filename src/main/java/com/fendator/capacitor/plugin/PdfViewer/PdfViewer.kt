/*
 * Builds the on-screen PDF viewer: a FrameLayout holding a gray PDFView, hidden at first, and a
 * small centered spinner, shown inside a ModalAlertDialog. Calls must come in the order open, then
 * load, with close optional; PdfPresenter posts each one to the main looper in that order. load
 * renders the downloaded bytes, and its render callback fades out the spinner and reveals the
 * document.
 */
package com.fendator.capacitor.plugin.PdfViewer

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.util.view.ModalAlertDialog
import com.fendator.capacitor.util.view.hideWithAnimation

class PdfViewer(val hostActivity: Activity) {
    private val pdfView = PDFView(hostActivity, null)
    private val progressBar = ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val wrapperLayout = FrameLayout(hostActivity)
    private val modalAlertDialog = ModalAlertDialog()

    fun open() {
        wrapperLayout.addView(pdfView)
        pdfView.setBackgroundColor(Color.GRAY)
        pdfView.gravity = Gravity.CENTER
        pdfView.visibility = View.INVISIBLE

        // addView gave pdfView FrameLayout.LayoutParams, so this cast must come after addView;
        // before it, layoutParams would be null.
        val pdfViewParams = pdfView.layoutParams as FrameLayout.LayoutParams
        pdfViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        pdfViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        pdfView.layoutParams = pdfViewParams

        wrapperLayout.addView(progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        // FrameLayout.LayoutParams sizes are in pixels, which gives an 80x80 spinner with a 40 px
        // margin on every side.
        val progressBarParams = FrameLayout.LayoutParams(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT)
        progressBarParams.setMargins(
            PROGRESS_BAR_MARGIN,
            PROGRESS_BAR_MARGIN,
            PROGRESS_BAR_MARGIN,
            PROGRESS_BAR_MARGIN
        )
        progressBarParams.gravity = Gravity.CENTER
        progressBar.layoutParams = progressBarParams

        modalAlertDialog.open(wrapperLayout, hostActivity)
    }

    fun load(byteArray: ByteArray) {
        // A missing parent means open() never added pdfView to the layout, so there is no dialog
        // to render into.
        if (pdfView.parent == null) {
            return
        }

        pdfView.fromBytes(byteArray)
            .spacing(PDF_VIEW_SPACING)
            .onRender {
                hideWithAnimation(progressBar)
                pdfView.visibility = View.VISIBLE
            }
            .load()
    }

    fun close() {
        modalAlertDialog.close()
    }

    companion object {
        private const val PROGRESS_BAR_WIDTH = 80
        private const val PROGRESS_BAR_HEIGHT = 80
        private const val PROGRESS_BAR_MARGIN = 40
        private const val PDF_VIEW_SPACING = 5
    }
}
