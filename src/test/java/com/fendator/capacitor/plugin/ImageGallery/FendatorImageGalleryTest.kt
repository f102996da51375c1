/*
 * Exercises the gallery plugin's openGallery end to end. A local HTTP server serves the images,
 * the bridge opens the viewer dialog, and helpers walk the dialog's view tree to read titles,
 * loaded pictures, error texts and buttons. Loading runs on other threads and on the main looper,
 * so settle pumps the harness, the looper clock and a software draw until a condition holds. The
 * tests cover paging and orientation, secure-media tokens, empty and out-of-range input, video
 * playback across pages, and saving a download to the media store.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.BridgeHarness
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenRepository
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FendatorImageGalleryTest {
    /**
     * A real 4 by 4 RGB PNG, encoded once per test instance and sent as the body for every *.png
     * request.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * Synchronized because the server's pool threads append while the test thread reads. It holds
     * each request's path and query, which the token and download tests compare.
     */
    private val requests = java.util.Collections.synchronizedList(mutableListOf<String>())
    /**
     * Holds /slow.png answers back until counted down, so the download test can tap twice while
     * the first download is still in flight.
     */
    private val slow = CountDownLatch(1)
    /** Serves a PNG for *.png (slow.png only once [slow] opens) and 404 for anything else. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool lets other requests proceed while /slow.png handlers block on the latch.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { ex ->
            requests.add(ex.requestURI.toString())
            if (ex.requestURI.path == "/slow.png") slow.await()
            val ok = ex.requestURI.path.endsWith(".png")
            // A length of -1 sends a response with no body, so the 404 answers are empty.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) png.size.toLong() else -1)
            if (ok) ex.responseBody.write(png)
            ex.close()
        }
        start()
    }
    /**
     * Port 0 above lets the system pick a free port; the base URL uses the port it was bound to.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Lazy, so the harness and its activity are built on first use inside each test, after the
     * server has started.
     */
    private val h by lazy { BridgeHarness() }

    // Robolectric creates App for each test in one JVM, and Firebase keeps its default app.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()
    /**
     * Opening the latch before stop(0) releases any handler still blocked on /slow.png.
     */
    @After fun stop() { slow.countDown(); server.stop(0) }

    /**
     * All items share one thumbnail URL; only url, title, type and the secure flag vary.
     */
    private fun item(path: String, title: String, type: String = "image", secure: Boolean = false) = JSONObject()
        .put("url", "$base/$path").put("width", 4).put("height", 4).put("type", type).put("title", title)
        .put("thumbnailUrl", "$base/thumb.png").put("isSecureMediaUrl", secure)

    private fun open(vararg items: JSONObject, options: JSONObject = JSONObject()): Dialog {
        // openGallery resolves success at once, and the viewer is taken to be the latest dialog
        // the shadow recorded.
        val answer = h.call("FendatorImageGallery", "openGallery", options.put("images", JSONArray(items.toList())))
        assertTrue(answer.getBoolean("success"))
        return ShadowDialog.getLatestDialog()
    }

    /** Runs the main looper with its clock and draws the viewer as a display would, until [done]. */
    private fun settle(done: () -> Boolean) {
        // A 30,000 ms wall-clock cap turns a hang into a "timed out" failure.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            h.idle()
            // Advancing the looper clock by 20 ms each round runs delayed posts as well as queued
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Skipped until layout gives the decor view a width, since a bitmap cannot be created
            // with zero size.
            ShadowDialog.getLatestDialog()?.window?.decorView?.takeIf { it.width > 0 }
                ?.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
            // A short real sleep gives the server and loader threads time between rounds.
            Thread.sleep(10)
        }
    }

    private inline fun <reified T : View> Dialog.all(): List<T> = views(window!!.decorView).filterIsInstance<T>()
    /**
     * Lists a view and all its descendants depth first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Dialog.button(title: Int) = all<ImageButton>().single { it.contentDescription == h.activity.getString(title) }
    private fun Dialog.title() = findViewById<TextView>(R.id.image_overlay_tv_image_title)!!.text.toString()
    /**
     * ImageButtons are excluded so toolbar icons never count as loaded pictures; only shown views
     * holding a drawable count.
     */
    private fun Dialog.pictures() = all<ImageView>().count { it !is ImageButton && it.isShown && it.drawable != null }
    /**
     * Only shown error texts count, so hidden error views on pages that loaded are ignored.
     */
    private fun Dialog.errors() = all<TextView>().filter { it.text == "Failed to load image." && it.isShown }

    @Test
    fun openGalleryShowsLoadsPagesAndClosesRestoringOrientation() {
        // The activity starts portrait. Opening the viewer switches it to sensor, and closing it
        // restores portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.requestedOrientation)
        // displayIndex 1 opens on the second item, whose "missing" path gets a 404, so its page
        // shows the error text.
        val dialog = open(item("a.png", "First"), item("missing", "Second"), options = JSONObject().put("displayIndex", 1))
        assertTrue(dialog.isShowing)
        assertEquals("Second", dialog.title())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, h.activity.requestedOrientation)
        // Both pages load: a.png shows, the missing one shows the error text instead of its image.
        settle { dialog.errors().size == 1 && dialog.pictures() == 1 }
        // Without the downloadEnabled option no download button is added.
        assertTrue(dialog.all<ImageButton>().none { it.contentDescription == h.activity.getString(R.string.DownloadButtonTitle) })

        // Paging without animation updates the title before the next line reads it.
        dialog.all<ViewPager>().single().setCurrentItem(0, false)
        assertEquals("First", dialog.title())
        dialog.button(R.string.CloseButtonTitle).performClick()
        h.idle()
        assertFalse(dialog.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.requestedOrientation)
    }

    @Test
    fun csrfTokenAddsTheSecureMediaCookieTokenToSecureItemsWithoutOne() {
        // Builds the harness and its activity before the cookie is stored.
        h.activity
        // The cookie's value tok1 is what secure items gain; the csrf option never appears in a
        // URL.
        CookieManager.getInstance().setCookie("https://localhost", "sb_media_token_x=tok1")
        open(item("s.png", "S", secure = true), item("t.png?token=given", "T", secure = true), item("p.png", "P"),
            options = JSONObject().put("displayIndex", 1).put("csrfToken", "csrf"))
        // One request per item. The secure item without a token gains ?token=tok1, the secure item
        // with its own token keeps it, and the plain item is left untouched.
        settle { requests.size == 3 }
        assertEquals(setOf("/s.png?token=tok1", "/t.png?token=given", "/p.png"), requests.toSet())
        // After opening, the repository holds both the passed csrf token and the token read from
        // the cookie.
        assertEquals("csrf", SecureMediaTokenRepository.csrfToken)
        assertEquals("tok1", SecureMediaTokenRepository.token)
    }

    @Test
    fun noImagesResolvesWithoutAViewerAndAnIndexPastTheEndShowsTheLast() {
        // A call with no images and a call with an empty array both resolve success, and neither
        // shows a dialog.
        assertTrue(h.call("FendatorImageGallery", "openGallery", JSONObject()).getBoolean("success"))
        assertTrue(h.call("FendatorImageGallery", "openGallery", JSONObject().put("images", JSONArray())).getBoolean("success"))
        assertNull(ShadowDialog.getLatestDialog())
        // displayIndex 2 is past the end of two items, so the viewer opens on the last one.
        assertEquals("Second", open(item("a.png", "First"), item("b.png", "Second"), options = JSONObject().put("displayIndex", 2)).title())
    }

    @Test
    fun videoPlaysWhileItsPageIsShownAndStopsWhenLeftOrClosed() {
        var dialog = open(item("v.mp4", "Clip", type = "video"))
        // For a video the thumbnail is fetched and shown as the page's picture, while the
        // VideoView gets the video URL.
        settle { requests.contains("/thumb.png") && dialog.pictures() == 1 }
        var video = shadowOf(dialog.all<VideoView>().single())
        assertEquals("$base/v.mp4", video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // The player is prepared (Robolectric's VideoView makes none, so the test hands it one as
        // VideoView.openVideo does): the controls join the page over the video, and the first
        // frame replaces the thumbnail.
        val player = MediaPlayer()
        ReflectionHelpers.setField(dialog.all<VideoView>().single(), "mMediaPlayer", player)
        video.onPreparedListener.onPrepared(player)
        // Preparing adds the controller into the video's parent view.
        assertTrue(views(dialog.all<VideoView>().single().parent as View).any { it is GalleryMediaController })
        // The rendering-start info hides the thumbnail, leaving no picture on the page.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        settle { dialog.pictures() == 0 }
        dialog.button(R.string.CloseButtonTitle).performClick()
        // Closing the viewer stops the playback.
        settle { video.currentVideoState == ShadowVideoView.STOP }

        dialog = open(item("v.mp4", "Clip", type = "video"), item("a.png", "Photo"))
        // It starts by itself only when shown within 50 ms of its bind, which a slow host may miss;
        // the user can always play it.
        val view = dialog.all<VideoView>().single { it.isShown }.apply { start(); video = shadowOf(this) }
        // Each prepare hands the view a fresh player, as a new openVideo would.
        fun prepare() = MediaPlayer().let { ReflectionHelpers.setField(view, "mMediaPlayer", it); video.onPreparedListener.onPrepared(it) }
        prepare()
        val pager = dialog.all<ViewPager>().single()
        pager.setCurrentItem(1, false)
        // Leaving the video's page stops it straight away.
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        // Back on its page it is prepared again, under one set of controls.
        pager.setCurrentItem(0, false)
        prepare()
        // Preparing again does not add a second controller; exactly one remains in the parent.
        assertEquals(1, views(view.parent as View).count { it is GalleryMediaController })
    }

    @Test
    fun downloadSavesTheShownImageOnceAtATimeAndToastsTheOutcome() {
        // downloadEnabled adds the button. The first page is slow.png, whose server answer waits
        // on the latch.
        val dialog = open(item("slow.png", "Slow"), item("missing", "Gone"), options = JSONObject().put("downloadEnabled", true))
        val download = dialog.button(R.string.DownloadButtonTitle)
        download.performClick()
        // A second tap while the download runs does nothing.
        download.performClick()
        // Waits for two pending /slow.png requests; the later count of exactly two shows that the
        // second tap issued none.
        settle { requests.count { it == "/slow.png" } >= 2 }
        // Opening the latch lets both held answers complete.
        slow.countDown()
        settle { ShadowToast.shownToastCount() == 1 }
        h.idle()
        assertEquals(h.activity.getString(R.string.ImageDownloadSuccess), ShadowToast.getTextOfLatestToast())
        assertEquals(2, requests.count { it == "/slow.png" })
        // Exactly one insert reaches the media store. It goes into external images as image/jpeg,
        // although a PNG was served.
        val saved = shadowOf(h.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("image/jpeg", saved.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // DATE_TAKEN is in milliseconds, DATE_ADDED in seconds.
        assertEquals(saved.contentValues.getAsLong(MediaStore.MediaColumns.DATE_ADDED),
            saved.contentValues.getAsLong(MediaStore.MediaColumns.DATE_TAKEN) / 1000)

        // The button is tappable again; an image that cannot load fails the download.
        dialog.all<ViewPager>().single().setCurrentItem(1, false)
        // The 404 page has no image, so the download ends with the failure toast.
        download.performClick()
        settle { ShadowToast.shownToastCount() == 2 }
        assertEquals(h.activity.getString(R.string.ImageDownloadFailure), ShadowToast.getTextOfLatestToast())
    }
}
