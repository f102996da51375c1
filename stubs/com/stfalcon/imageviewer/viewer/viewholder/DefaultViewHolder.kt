// Stand-in for StfalconImageViewer, which no registry here serves: a small working replacement
// written for this project, with only the members FendatorImageGallery and GalleryViewHolder use.
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View

/**
 * One page of the viewer. itemView is added to the pager as the page's view.
 */
abstract class DefaultViewHolder<T>(val itemView: View) {

    /**
     * Called once when the page for position is created, before it is added to the pager.
     */
    abstract fun bind(position: Int, item: T)

    /**
     * Called on every live page when the viewer's dialog is being dismissed, while the pages are
     * still attached to its window.
     */
    open fun onDialogClosed() {}

    /**
     * Called with true for the page that is shown and false for the other live pages, each time
     * the pager settles on a page; the same value may arrive more than once.
     */
    open fun setIsVisible(isVisible: Boolean) {}
}
