// Stand-in for StfalconImageViewer, which no registry here serves: a small working replacement
// written for this project, with only the members FendatorImageGallery and GalleryViewHolder use.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

/**
 * Loads an item into the ImageView of its page; the viewer calls it once per page, after the
 * page's holder has been bound.
 */
fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
