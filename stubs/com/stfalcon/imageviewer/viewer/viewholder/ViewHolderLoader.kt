// Stand-in for StfalconImageViewer, which no registry here serves: a small working replacement
// written for this project, with only the members FendatorImageGallery and GalleryViewHolder use.
package com.stfalcon.imageviewer.viewer.viewholder

import android.widget.ImageView

/**
 * Makes the holder for one page from a new ImageView that has no parent yet; the holder's
 * itemView is what the page shows.
 */
fun interface ViewHolderLoader<T> {
    fun loadViewHolder(imageView: ImageView): DefaultViewHolder<T>
}
