// Stand-in for StfalconImageViewer, which no registry here serves: a small working replacement
// written for this project, with only the members FendatorImageGallery and GalleryViewHolder use.
package com.stfalcon.imageviewer.listeners

/**
 * Called with the new position each time another page becomes the selected one.
 */
fun interface OnImageChangeListener {
    fun onImageChange(position: Int)
}
