/*
 * Exposes a Capacitor plugin method, openGallery, that shows a list of images from JavaScript in a
 * full-screen swipeable viewer. On the main thread it registers a GIF-capable Coil loader,
 * optionally adds a secure-media token to secure URLs, lets the sensor set the orientation, builds
 * an overlay and hands everything to StfalconImageViewer. The imageViewer and overlayView fields
 * are set per opening and read by the overlay callbacks, and dismissing the viewer restores the
 * previous orientation. The overlay's download button fetches the current image, saves it through
 * the write-permission executor, then shows a toast and notifies the overlay.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.pm.ActivityInfo
import android.os.Build
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.getcapacitor.JSArray
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.ImageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.ImageGallery.securemedia.CapacitorSecureMediaConfig
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenRepository
import com.fendator.capacitor.plugin.System.FendatorSystem
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.activity.toast
import com.fendator.capacitor.util.bitmap.saveImage
import com.fendator.capacitor.util.cookies.CookieProvider
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(name = "FendatorImageGallery", permissions = [])
class FendatorImageGallery : Plugin() {

    @VisibleForTesting
    var imageViewer: StfalconImageViewer<GalleryItem>? = null

    private var overlayView: ImageOverlayView? = null

    /**
     * Assigned only in load, so load must run before any download; saveCurrentImageToDevice reads
     * it.
     */
    private lateinit var writePermissionJobExecutor: WritePermissionJobExecutor

    override fun load() {
        super.load()
        writePermissionJobExecutor = WritePermissionJobExecutor(activity)
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun openGallery(call: PluginCall) {
        val galleryItems = getGalleryItemsFromCall(call)
        // An empty or missing image list opens nothing, and the call is resolved so the JS promise
        // settles.
        if (galleryItems.isEmpty()) {
            call.resolve()
            return
        }
        // The -1 default is clamped to 0 later, so a missing index starts at the first image.
        val displayIndex = call.getInt("displayIndex") ?: -1
        val downloadEnabled = call.getBoolean("downloadEnabled") ?: false
        // An empty default token skips the secure-media branch entirely.
        val csrfToken = call.getString("csrfToken") ?: ""
        bridge.executeOnMainThread {
            registerCoilImageLoader()
            val secureMediaUrlItems = galleryItems.filter { item -> item.isSecureMediaUrl }
            if (csrfToken.isNotEmpty() && secureMediaUrlItems.isNotEmpty()) {
                // Configure secure media token
                val secureMediaConfig = CapacitorSecureMediaConfig(config = bridge.config)
                val secureMediaToken = CookieProvider.getSecureMediaToken(secureMediaConfig.backendUrl)
                SecureMediaTokenRepository.setup(secureMediaConfig, csrfToken, secureMediaToken)
                // Add secure media token to the items' URLs if not already present, as one more
                // parameter when the URL already has a query
                secureMediaUrlItems
                    .filter { item -> !item.url.contains(other = "token=") }
                    .onEach { item -> item.url = "${item.url}${if (item.url.contains('?')) '&' else '?'}token=${secureMediaToken}" }
            }

            // Let the sensor decide the orientation while the gallery is shown
            val initialRequestedOrientation = activity.requestedOrientation
            // Only the dismiss listener below restores the saved orientation.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

            // A new overlay is built on each opening, and its download callback captures this
            // call's items, indexed later by the viewer's current position.
            overlayView = ImageOverlayView(context = activity, showDownloadButton = downloadEnabled).apply {
                onBackPressed = { imageViewer?.close() }
                onDownloadPressed = { saveCurrentImageToDevice(galleryItems) }
            }

            // coerceIn cannot fail here because the list is non-empty, so lastIndex is at least 0;
            // displayIndex 7 with three items gives 2.
            presentGalleryItems(
                items = galleryItems,
                startPosition = displayIndex.coerceIn(0, galleryItems.lastIndex),
                viewHolderLoader = { parent -> GalleryViewHolder.buildViewHolder(parent) },
                dismissListener = { activity.requestedOrientation = initialRequestedOrientation }
            )

            // Ensure we don't leave the WebView's JS context waiting
            call.resolve()
        }
    }

    @VisibleForTesting
    @Throws(JSONException::class)
    fun getGalleryItemsFromCall(call: PluginCall): Array<GalleryItem> {
        // A missing "images" key yields an empty array, which openGallery treats as nothing to
        // show.
        return (call.getArray("images") ?: JSArray())
            .toList<JSONObject>()
            .map { item -> GalleryItem(item) }
            .toTypedArray()
    }

    @VisibleForTesting
    fun presentGalleryItems(
        items: Array<GalleryItem>,
        startPosition: Int,
        viewHolderLoader: ViewHolderLoader<GalleryItem>,
        dismissListener: OnDismissListener,
    ) {
        // Tapping toggles the status bar only on devices without a detected notch.
        val statusBarVisibleOnTap = !deviceHasNotch()
        // startPosition must be a valid index; the image-change listener below keeps the title in
        // step after swipes.
        overlayView?.setTitle(items[startPosition].title)
        imageViewer = StfalconImageViewer.Builder(
            context,
            items,
            { _: ImageView, _: GalleryItem -> }, // Handled within the view holder
            viewHolderLoader,
        )
            .withStartPosition(startPosition)
            .withImagesMargin(com.fendator.capacitor.R.dimen.image_card_padding)
            .withDismissListener(dismissListener)
            .withImageChangeListener { position -> overlayView?.setTitle(items[position].title) }
            .withHiddenStatusBar(false)
            .withStatusBarVisibilityToggledOnTap(statusBarVisibleOnTap)
            .withOverlayView(overlayView)
            .show()
    }

    private fun deviceHasNotch(): Boolean {
        // On API 28 and up, a notch means a non-null display cutout; a missing window, decor view
        // or insets gives false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window?.decorView?.rootWindowInsets?.displayCutout != null
        } else {
            (FendatorSystem.getStatusBarHeight() ?: 0) > 24
        }
    }

    // Setup new ImageLoader to support GIFs
    private fun registerCoilImageLoader() {
        // Rebuilt on every openGallery, and it replaces the app-wide Coil loader, not just this
        // viewer's.
        val imageLoaderBuilder = ImageLoader.Builder(context)
        val componentRegistryBuilder = ComponentRegistry.Builder()
        // API 28 and up decode through ImageDecoder; older versions use GifDecoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentRegistryBuilder.add(ImageDecoderDecoder(context))
        } else {
            componentRegistryBuilder.add(GifDecoder())
        }
        Coil.setImageLoader(
            imageLoaderBuilder
                .componentRegistry(componentRegistryBuilder.build())
                .okHttpClient { OkHttpClient.Builder().build() }
                .build()
        )
    }

    private fun saveCurrentImageToDevice(galleryItems: Array<GalleryItem>) {
        // With no viewer shown, the elvis branch reports a failed download.
        imageViewer?.also { viewer ->
            val imageUrl = galleryItems[viewer.currentPosition()].url
            ImageDownloader(context = activity).download(imageUrl) { bitmap ->
                if (bitmap == null) {
                    showMessageOnDownloadFinish(didSucceed = false)
                    return@download
                }
                // Saving happens only inside the executor's job, and a null result from saveImage
                // counts as failure.
                writePermissionJobExecutor.perform {
                    val didSaveImage = bitmap.saveImage(context) != null
                    showMessageOnDownloadFinish(didSaveImage)
                }
            }
        } ?: showMessageOnDownloadFinish(didSucceed = false)
    }

    private fun showMessageOnDownloadFinish(didSucceed: Boolean) {
        val downloadSuccessfulMessage = activity.resources.getString(com.fendator.capacitor.R.string.ImageDownloadSuccess)
        val downloadFailedMessage = activity.resources.getString(com.fendator.capacitor.R.string.ImageDownloadFailure)
        val message = if (didSucceed) downloadSuccessfulMessage else downloadFailedMessage
        bridge.activity.toast(message)
        // The overlay is notified after both success and failure.
        overlayView?.notifyDownloadFinished()
    }
}
