/*
 * Saves a bitmap as a full-quality JPEG named from the current local time and returns a Uri to it,
 * or null if the MediaStore insert fails on Android 10 and above. There it inserts a pending
 * MediaStore row under Pictures, streams the JPEG into it, then clears the pending flag; below
 * that it writes a file into the app's external pictures directory and registers its path with
 * MediaStore. isMinSdk29 picks the branch here and in WritePermissionJobExecutor.
 */
package com.fendator.capacitor.util.bitmap

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Bitmap.saveImage(context: Context): Uri? {
    // Gives a name of IMG_ followed by eight date digits, an underscore and six time digits, so
    // two saves within one second get the same name.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val fileName = "IMG_$timeStamp"

    if (isMinSdk29()) {
        // DATE_ADDED is in seconds, so milliseconds are divided by 1000; DATE_TAKEN is in
        // milliseconds.
        val timeStampMillis = System.currentTimeMillis()
        val timeStampSeconds = timeStampMillis / 1000
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, timeStampMillis)
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timeStampSeconds)
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures")
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, true)
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)

        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri == null) {
            return null
        }
        saveImageToStream(this, context.contentResolver.openOutputStream(uri))

        // Image is written, make it visible to other apps
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
        context.contentResolver.update(uri, contentValues, null, null)
        return uri
    }

    val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
    if (!directory.exists()) {
        directory.mkdirs()
    }
    val file = File(directory, "$fileName.jpg")
    // saveImageToStream closes this stream; the returned Uri is a file Uri, not the content Uri
    // from the insert below, whose result is ignored.
    saveImageToStream(this, FileOutputStream(file))
    val values = ContentValues()
    values.put(MediaStore.Images.Media.DATA, file.absolutePath)

    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    return Uri.fromFile(file)
}

fun isMinSdk29(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?) {
    // A null stream, as openOutputStream may return, silently writes nothing.
    if (outputStream == null) return

    try {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
