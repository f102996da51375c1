package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.view.View
import android.widget.MediaController

/**
 * The video controls of a gallery page. GalleryViewHolder moves this view into the page's layout,
 * so showing and hiding also set its visibility. Until notifyVideoStarted is called it shows only
 * while the video is not playing.
 */
class GalleryMediaController(context: Context) : MediaController(context) {

    private var player: MediaController.MediaPlayerControl? = null
    private var isVideoStarted = false

    override fun setMediaPlayer(player: MediaController.MediaPlayerControl?) {
        super.setMediaPlayer(player)
        // Kept for the isPlaying check in show; super keeps its own reference.
        this.player = player
    }

    /**
     * Called once the first video frame renders; from then on the controls show while playing too.
     */
    fun notifyVideoStarted() {
        isVideoStarted = true
    }

    override fun show(timeout: Int) {
        // With no player set, isPlaying is not true, so the controls show. Before the first frame,
        // a playing video keeps them hidden.
        if (!isVideoStarted && player?.isPlaying == true) {
            return
        }
        super.show(timeout)
        visibility = View.VISIBLE
    }

    override fun hide() {
        super.hide()
        visibility = View.GONE
    }
}
