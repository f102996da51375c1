package com.fendator.capacitor.plugin.ImageGallery.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.Coil
import coil.request.ImageRequest

/**
 * Loads an image through Coil's shared ImageLoader as a software bitmap, which can be compressed
 * and saved.
 */
class ImageDownloader(private val context: Context) {

    /**
     * The callback runs on the main thread, with null when the image cannot be loaded.
     */
    fun download(url: String, callback: (Bitmap?) -> Unit) {
        val request = ImageRequest.Builder(context)
            .data(url)
            .allowHardware(false)
            .target(
                onError = { callback(null) },
                onSuccess = { drawable -> callback(drawableToBitmap(drawable)) }
            )
            .build()
        // Returns at once; the callback runs later, once, from onError or onSuccess.
        Coil.imageLoader(context).enqueue(request)
    }

    /**
     * Animated images (GIFs) arrive as other drawables; their current frame is drawn into a
     * bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        // Without bounds matching the bitmap, draw would use whatever bounds the drawable had
        // before.
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        // Only the frame showing now is drawn, so an animated GIF becomes a single still bitmap.
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}
