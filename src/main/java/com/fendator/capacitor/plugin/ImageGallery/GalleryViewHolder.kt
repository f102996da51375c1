/*
 * Renders one gallery page showing a still image, a GIF or a video inside the FrameLayout
 * assembled by buildViewHolder. bind loads an image directly; for a video it loads the thumbnail
 * and opens a 50 ms window during which activation autoplays. setIsVisible drives the video
 * lifecycle: activation calls loadVideo, which sets the path and registers onPrepared. onPrepared
 * then attaches a fresh GalleryMediaController and registers onInfo, which reveals the video once
 * its first frame renders. Deactivation stops playback and removes the controller, with
 * currentItem, isActive and the autoplay flag shared across these callbacks.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import coil.load
import coil.request.ImageRequest
import coil.request.ImageResult
import com.fendator.capacitor.util.view.hideWithAnimation
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder
import java.util.Timer
import java.util.TimerTask

/**
 * The views must be arranged as buildViewHolder does, because onPrepared casts videoView.parent to
 * FrameLayout.
 */
class GalleryViewHolder(
    parentView: View,
    private val imageView: ImageView,
    private val videoView: VideoView,
    private val progressBar: ProgressBar,
    private val errorTextView: TextView
) :
    DefaultViewHolder<GalleryItem>(parentView), MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    /**
     * Stays null until the first bind; setIsVisible ignores calls until then.
     */
    private var currentItem: GalleryItem? = null

    /**
     * Replaced on every onPrepared and cleared on deactivation.
     */
    private var mediaController: GalleryMediaController? = null
    /**
     * Last value passed to setIsVisible; only a change triggers work.
     */
    private var isActive = false

    /**
     * Volatile because the Timer thread writes it and loadVideo reads it on the UI thread.
     */
    @Volatile
    private var videoShouldStartPlaying = true

    /**
     * Clears [videoShouldStartPlaying] after bind; a new bind cancels the one before.
     */
    private var startWindowTimer: Timer? = null

    /**
     * Example: bind a video, then setIsVisible(true) within 50 ms, and loadVideo calls start();
     * activate later, and the spinner hides while the video waits for the controller.
     */
    override fun bind(position: Int, item: GalleryItem) {
        currentItem = item
        // Stops playback left over from a previously bound item before the holder is reused.
        if (videoView.isPlaying) {
            videoView.stopPlayback()
        }
        // Resets the image, spinner and error text views that loadImage or onInfo may have changed
        // for an earlier item.
        this.imageView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        errorTextView.visibility = View.INVISIBLE
        if (item.isVideo) {
            imageView.load(item.thumbnailUrl) {
                crossfade(true)
            }
            videoShouldStartPlaying = true
            // Runs on a timer thread, so the flag flips off the main thread about 50 ms after
            // bind; the timer's thread then ends.
            startWindowTimer?.cancel()
            startWindowTimer = Timer().apply {
                schedule(object: TimerTask() {
                    override fun run() {
                        videoShouldStartPlaying = false
                        this@apply.cancel()
                    }
                }, 50)
            }
        } else {
            this.loadImage(item)
        }
    }

    /**
     * The video is made visible but fully transparent on black; onInfo raises alpha to 1 once a
     * frame renders.
     */
    private fun loadVideo(item: GalleryItem) {
        videoView.visibility = View.VISIBLE
        videoView.setBackgroundColor(Color.BLACK)
        videoView.alpha = 0f
        videoView.setVideoPath(item.url)
        videoView.setOnPreparedListener(this)
        // Calling start() before preparation makes VideoView begin playing as soon as it is
        // prepared.
        if (videoShouldStartPlaying) {
            videoView.start()
        } else {
            // Outside the autoplay window nothing plays, so the spinner is removed and playback is
            // left to the controller shown in onPrepared.
            progressBar.hideWithAnimation()
        }
    }

    private fun loadImage(item: GalleryItem) {
        videoView.visibility = View.GONE
        // The Coil listener hides the spinner on success; on failure it swaps the image for the
        // error text.
        imageView.load(item.url) {
            crossfade(true)
            listener(object : ImageRequest.Listener {
                // No-ops, so a cancelled request leaves the spinner visible.
                override fun onStart(request: ImageRequest) {}
                override fun onCancel(request: ImageRequest) {}
                override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                    progressBar.visibility = View.GONE
                }
                override fun onError(request: ImageRequest, throwable: Throwable) {
                    progressBar.visibility = View.GONE
                    imageView.visibility = View.GONE
                    errorTextView.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * postDelayed runs the block on the UI thread through videoView's handler.
     */
    override fun onDialogClosed() {
        // hide the video and stop playback shortly after the dialog is closed
        videoView.postDelayed({
            videoView.visibility = View.GONE
            if (videoView.isPlaying) {
                videoView.stopPlayback()
            }
        }, 10)
    }

    override fun setIsVisible(isVisible: Boolean) {
        // Example: two calls with true in a row are handled only once, so loadVideo is not
        // restarted.
        if (this.currentItem == null ||  isVisible == this.isActive) {
            return
        }

        this.isActive = isVisible
        // isActive is already updated here, so image items still track visibility even though they
        // do nothing more.
        if (this.currentItem?.isVideo != true) {
            return
        }

        if (this.isActive) {
            val currentVideo = this.currentItem
            if (currentVideo != null) {
                this.loadVideo(currentVideo)
            }
        } else {
            // stopPlayback releases the player; the next activation sets the path again through
            // loadVideo.
            videoView.stopPlayback()
            // detach the mediaController and take it off the page, a new one is created in
            // onPrepared
            (mediaController?.parent as? ViewGroup)?.removeView(mediaController)
            mediaController = null
            // Passing null detaches the controller from the VideoView.
            videoView.setMediaController(mediaController)
            // reset video layout
            this.imageView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            videoView.visibility = View.GONE
        }
    }

    /**
     * Runs after loadVideo once the media is ready; deactivation may already have happened by
     * then.
     */
    override fun onPrepared(mp: MediaPlayer) {
        // do not keep playing when the holder is no longer active
        if (!this.isActive) {
            videoView.pause()
        }
        mediaController = GalleryMediaController(this.videoView.context)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Full width, wrapped height, pinned to the bottom of the FrameLayout that holds the
        // video.
        layoutParams.gravity = Gravity.BOTTOM

        mediaController?.layoutParams = layoutParams

        (mediaController?.parent as ViewGroup).removeView(mediaController)
        (videoView.parent as FrameLayout).addView(mediaController)

        // Anchors and attaches the controller, then shows it right away, even when playback has
        // not started.
        mediaController?.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        mediaController?.show()

        // listen for the start of video rendering
        mp.setOnInfoListener(this)
    }

    /**
     * Handles only the first-rendered-frame event and returns true for it; every other event
     * returns false.
     */
    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            videoView.visibility = View.VISIBLE
            // Clearing the black background and raising alpha reveals the frames, while the
            // thumbnail and spinner fade out.
            videoView.background = null
            videoView.alpha = 1.0f
            // notify mediaController so it knows that the control should be shown not only when the video is paused
            mediaController?.notifyVideoStarted()
            // hide image and loading indicator
            imageView.hideWithAnimation()
            progressBar.hideWithAnimation()

            return true
        }

        return false
    }

    companion object {
        /**
         * Every view shares the image's context; children stack in add order, with the video at
         * the bottom, then the image, the spinner and the error text on top. The passed imageView
         * becomes a child, so it must not already have a parent.
         */
        fun buildViewHolder(imageView: ImageView): GalleryViewHolder {
            val view = FrameLayout(imageView.context)
            val videoView = VideoView(imageView.context)
            val progressBar = ProgressBar(imageView.context, null, android.R.attr.progressBarStyleSmall)
            progressBar.isIndeterminate = true


            val errorTextView = TextView(imageView.context)
            errorTextView.text = "Failed to load image."
            errorTextView.textSize = 20f
            errorTextView.gravity = Gravity.CENTER
            errorTextView.setTextColor(Color.WHITE)


            view.addView(videoView)
            view.addView(imageView)
            view.addView(progressBar)
            view.addView(errorTextView)

            // addView without params assigns FrameLayout's own LayoutParams, so this cast holds;
            // the video fills and centres in the frame.
            val videoLayoutParams = videoView.layoutParams as FrameLayout.LayoutParams
            videoLayoutParams.gravity = Gravity.CENTER
            videoLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            videoLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
            videoView.layoutParams = videoLayoutParams

            // Sizes and margins are raw pixels: an 80 by 80 spinner with 40 px margins, centred.
            val progressLayoutParams = FrameLayout.LayoutParams(80,80)
            progressLayoutParams.setMargins(40, 40, 40 ,40)
            progressLayoutParams.gravity = Gravity.CENTER
            progressBar.layoutParams = progressLayoutParams

            // The error text fills the frame inside 40 px margins, and its own gravity centres the
            // message.
            val errorLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
            errorLayoutParams.setMargins(40, 40, 40, 40)
            errorTextView.layoutParams = errorLayoutParams

            return GalleryViewHolder(view, imageView, videoView, progressBar, errorTextView)
        }
    }
}
