// Stand-in for StfalconImageViewer, which no registry here serves: a small working replacement
// written for this project, with only the members FendatorImageGallery and GalleryViewHolder use.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

/**
 * A full-screen dialog that pages through the items with a ViewPager, one holder per page made by
 * the builder's ViewHolderLoader, with the overlay view on top of the pages.
 */
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    /**
     * Holders of the pages the pager currently keeps, by position.
     */
    private val holders = mutableMapOf<Int, DefaultViewHolder<T>>()
    private val viewPager = ViewPager(builder.context)
    private var isStatusBarHidden = builder.isStatusBarHidden

    private val tapDetector = GestureDetector(builder.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            setStatusBarHidden(!isStatusBarHidden)
            return true
        }
    })

    /**
     * Taps are seen here before the pages get them, so a tap toggles the status bar wherever it
     * lands, while the pages still receive it.
     */
    private val dialog = object : Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar) {
        // The library also closes on a vertical swipe; this dialog closes only through dismiss.
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (builder.isStatusBarToggledOnTap) {
                tapDetector.onTouchEvent(ev)
            }
            return super.dispatchTouchEvent(ev)
        }

        /**
         * The pages hear of the close while still attached, so what they post to their views
         * still runs; close(), the back key and a cancel all pass through here.
         */
        override fun dismiss() {
            if (isShowing) holders.values.forEach { holder -> holder.onDialogClosed() }
            super.dismiss()
        }
    }

    private fun show() {
        if (builder.imagesMarginRes != 0) {
            viewPager.pageMargin = builder.context.resources.getDimensionPixelSize(builder.imagesMarginRes)
        }
        viewPager.adapter = PagesAdapter()
        viewPager.setCurrentItem(builder.startPosition, false)
        // Added after the start position is set, so only paging reports an image change.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                builder.imageChangeListener?.onImageChange(position)
            }
        })

        val rootLayout = FrameLayout(builder.context)
        rootLayout.addView(viewPager, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Added last so it is drawn above the pages; it keeps the layout params it brings.
        builder.overlayView?.let { overlayView -> rootLayout.addView(overlayView) }

        dialog.setContentView(rootLayout)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setStatusBarHidden(isStatusBarHidden)
        dialog.setOnDismissListener { builder.dismissListener?.onDismiss() }
        dialog.show()
    }

    /**
     * Dismisses the dialog; the dismiss listener and the holders' onDialogClosed follow from it.
     */
    fun close() {
        // Dismisses at once; the library's close() first plays its closing animation.
        dialog.dismiss()
    }

    fun currentPosition(): Int = viewPager.currentItem

    private fun setStatusBarHidden(isHidden: Boolean) {
        isStatusBarHidden = isHidden
        if (isHidden) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    private inner class PagesAdapter : PagerAdapter() {

        override fun getCount(): Int = builder.items.size

        override fun isViewFromObject(view: View, obj: Any): Boolean =
            (obj as DefaultViewHolder<*>).itemView === view

        /**
         * Each page gets a new ImageView and a new holder made from it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = builder.items[position]
            // A plain ImageView: the library's pages zoom by gesture, these do not.
            val imageView = ImageView(container.context)
            val holder = builder.viewHolderLoader.loadViewHolder(imageView)
            holder.bind(position, item)
            builder.imageLoader.loadImage(imageView, item)
            container.addView(holder.itemView)
            holders[position] = holder
            return holder
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            holders.remove(position)
            container.removeView((obj as DefaultViewHolder<*>).itemView)
        }

        /**
         * The pager names its shown page here each time it settles, including the first layout.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            holders.values.forEach { holder -> holder.setIsVisible(holder === obj) }
        }
    }

    class Builder<T>(
        internal val context: Context,
        internal val items: Array<T>,
        internal val imageLoader: ImageLoader<T>,
        internal val viewHolderLoader: ViewHolderLoader<T>,
    ) {
        internal var startPosition: Int = 0
        @DimenRes
        internal var imagesMarginRes: Int = 0
        internal var dismissListener: OnDismissListener? = null
        internal var imageChangeListener: OnImageChangeListener? = null
        /**
         * Defaults to false here; the library's builder hides the status bar unless told
         * otherwise.
         */
        internal var isStatusBarHidden: Boolean = false
        internal var isStatusBarToggledOnTap: Boolean = false
        internal var overlayView: View? = null

        fun withStartPosition(position: Int): Builder<T> = apply { startPosition = position }

        /**
         * The dimension resource becomes the gap between pages.
         */
        fun withImagesMargin(@DimenRes dimen: Int): Builder<T> = apply { imagesMarginRes = dimen }

        fun withDismissListener(listener: OnDismissListener): Builder<T> = apply { dismissListener = listener }

        fun withImageChangeListener(listener: OnImageChangeListener): Builder<T> =
            apply { imageChangeListener = listener }

        fun withHiddenStatusBar(isHidden: Boolean): Builder<T> = apply { isStatusBarHidden = isHidden }

        fun withStatusBarVisibilityToggledOnTap(isToggled: Boolean): Builder<T> =
            apply { isStatusBarToggledOnTap = isToggled }

        /**
         * The view is laid over the pages; it must not have a parent yet.
         */
        fun withOverlayView(view: View?): Builder<T> = apply { overlayView = view }

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { viewer -> viewer.show() }
    }
}
