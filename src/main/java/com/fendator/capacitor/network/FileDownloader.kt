package com.fendator.capacitor.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object FileDownloader {

    /**
     * Downloads url on the calling thread and hands the callback its bytes, or an empty array when
     * the download fails (including an error status).
     */
    fun downloadFile(url: String, callback: (ByteArray) -> Unit) {
        val bytes = try {
            // MalformedURLException is an IOException, so a bad url also ends in an empty array.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // An error status makes inputStream throw, which lands in the catch below.
                connection.inputStream.use { input -> input.readBytes() }
            } finally {
                // Runs even when reading throws; the outer catch then turns the failure into an
                // empty array.
                connection.disconnect()
            }
        } catch (e: IOException) {
            ByteArray(0)
        }
        callback(bytes)
    }
}
