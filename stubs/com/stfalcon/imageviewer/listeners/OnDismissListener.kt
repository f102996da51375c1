// Stand-in for StfalconImageViewer, which no registry here serves: a small working replacement
// written for this project, with only the members FendatorImageGallery and GalleryViewHolder use.
package com.stfalcon.imageviewer.listeners

/**
 * Called once the viewer's dialog is gone, whether through close(), the back key or a cancel.
 */
fun interface OnDismissListener {
    fun onDismiss()
}
