/*
 * Builds a full-screen overlay for an image viewer. A translucent top bar holds a close button
 * and, when requested, a download button, and a centered title is pinned to the bottom edge. The
 * constructor assembles everything once, sizing the bar from the screen density and status bar
 * height reported by FendatorSystem, with fallbacks when those are null. Taps go to the host
 * through the two callback properties. The download button blocks repeat taps until the host calls
 * notifyDownloadFinished.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.System.FendatorSystem
import kotlin.math.roundToInt

class ImageOverlayView : ConstraintLayout {

    /**
     * Falls back to 3.5 when the system value is null. Property initializers run after the super
     * call and before the constructor body, so this value and both views are ready when
     * configureContentView uses them.
     */
    private val screenDensity: Float = FendatorSystem.screenDensity ?: DEFAULT_SCREEN_DENSITY
    private val contentView = ConstraintLayout(context)
    private val tvImageTitle = TextView(context)
    private lateinit var downloadButton: ImageButton
    /**
     * Set on a download tap and cleared only by notifyDownloadFinished; while it is true, further
     * download taps are ignored.
     */
    private var isDownloading: Boolean = false

    var onBackPressed: () -> Unit = {}
    var onDownloadPressed: () -> Unit = {}

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, showDownloadButton: Boolean) : super(context, attrs, defStyleAttr) {
        configureLayout()
        configureContentView()
        addBackButton(context.getString(R.string.CloseButtonTitle))
        if (showDownloadButton) {
            addDownloadButton(context.getString(R.string.DownloadButtonTitle))
        }
    }

    /**
     * Restores the white tint and accepts taps again. downloadButton is lateinit, so calling this
     * on an overlay built without a download button throws UninitializedPropertyAccessException.
     */
    fun notifyDownloadFinished() {
        downloadButton.setColorFilter(DOWNLOAD_END_TINT)
        isDownloading = false
    }

    private fun configureLayout() {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private fun configureContentView() {
        // The status bar height is in dp and is scaled to pixels. With both fallbacks, 24 * 3.5
        // gives 84 px, and the bar height becomes round(46 * 3.5) + 84 = 161 + 84 = 245 px.
        val statusBarHeight: Int = ((FendatorSystem.statusBarHeight ?: DEFAULT_STATUS_BAR_HEIGHT) * screenDensity).roundToInt()
        val contentViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, (DEFAULT_OVERLAY_HEIGHT * screenDensity).roundToInt() + statusBarHeight)

        // background view below actions, setting background col to display status bar
        contentView.id = generateViewId()
        contentView.layoutParams = contentViewLayoutParams
        // Top padding equal to the status bar height keeps the buttons below the status bar while
        // the translucent background still covers it.
        contentView.setPadding(HOR_PADDING, statusBarHeight, HOR_PADDING, VER_PADDING)
        contentView.setBackgroundColor(BACKGROUND_COL)
        addView(contentView)

        // Bottom title
        tvImageTitle.id = R.id.image_overlay_tv_image_title
        tvImageTitle.setTextColor(IMAGE_TITLE_TINT)
        tvImageTitle.setBackgroundColor(BACKGROUND_COL)
        tvImageTitle.setPadding(IMAGE_TITLE_PADDING_HOR, IMAGE_TITLE_PADDING_TOP, IMAGE_TITLE_PADDING_HOR, IMAGE_TITLE_PADDING_BOTTOM)
        tvImageTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
        tvImageTitle.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(tvImageTitle)
        // The clone copies the constraints of children already added, so the title must be added
        // before this runs. The title is pinned to the bottom and both sides.
        ConstraintSet().apply {
            clone(this@ImageOverlayView)
            connect(tvImageTitle.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(tvImageTitle.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(tvImageTitle.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            applyTo(this@ImageOverlayView)
        }
    }

    fun setTitle(text: String) {
        tvImageTitle.text = text
        // Empty or whitespace-only text hides the title with GONE, so it takes no space.
        tvImageTitle.visibility = if (text.trim().isEmpty()) View.GONE else View.VISIBLE
    }

    private fun addBackButton(description: String) {
        val backButton: ImageButton = ImageButton(context).apply {
            id = generateViewId()
            setImageResource(RES_BACK_BUTTON)
            setBackgroundColor(CONTAINER_BACKGROUND_COL)
            contentDescription = description
            setOnClickListener {
                onBackPressed()
            }
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        }
        contentView.addView(backButton)

        ConstraintSet().apply {
            clone(this@ImageOverlayView)
            connect(backButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(backButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            applyTo(this@ImageOverlayView)
        }
    }

    private fun addDownloadButton(description: String) {
        downloadButton = ImageButton(context).apply {
            id = generateViewId()
            setImageResource(RES_DOWNLOAD_BUTTON)
            setColorFilter(DOWNLOAD_END_TINT)
            setBackgroundColor(CONTAINER_BACKGROUND_COL)
            contentDescription = description
            setOnClickListener {
                // The early return allows one download at a time. The flag is set before
                // onDownloadPressed runs, so a tap that arrives during the callback is also
                // ignored.
                if (isDownloading) {
                    return@setOnClickListener
                }

                downloadButton.setColorFilter(DOWNLOAD_START_TINT)
                isDownloading = true
                onDownloadPressed()
            }
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        }
        contentView.addView(downloadButton)

        // These constraints are built from contentView, the button's actual parent, and pin the
        // button to the bar's top-end corner.
        ConstraintSet().apply {
            clone(contentView)
            connect(downloadButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(downloadButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            applyTo(contentView)
        }
    }

    companion object {
        private const val DEFAULT_OVERLAY_HEIGHT: Int = 46
        private const val HOR_PADDING: Int = 50
        private const val VER_PADDING: Int = 0
        private const val DEFAULT_STATUS_BAR_HEIGHT: Int = 24
        private const val IMAGE_TITLE_TINT: Int = Color.WHITE
        private const val CONTAINER_BACKGROUND_COL: Int = Color.TRANSPARENT
        private const val DEFAULT_SCREEN_DENSITY: Float = 3.5f
        /**
         * Color.BLACK is 0xFF000000, so the AND leaves 0x66000000: black with alpha 0x66, about
         * 40% opaque.
         */
        private const val BACKGROUND_COL: Int = Color.BLACK and 0x66000000
        private val RES_BACK_BUTTON: Int = R.drawable.close_white_24
        private const val IMAGE_TITLE_PADDING_TOP: Int = 3
        private const val IMAGE_TITLE_PADDING_HOR: Int = 15
        /**
         * The title padding values are raw pixels, not scaled by density. The large bottom value
         * lifts the text well above the edge it is pinned to.
         */
        private const val IMAGE_TITLE_PADDING_BOTTOM: Int = 60
        private val RES_DOWNLOAD_BUTTON: Int = R.drawable.download_icon
        private const val DOWNLOAD_END_TINT: Int = Color.WHITE
        private const val DOWNLOAD_START_TINT: Int = Color.DKGRAY
    }
}
