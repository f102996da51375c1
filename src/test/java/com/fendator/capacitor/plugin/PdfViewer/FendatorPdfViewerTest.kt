package com.fendator.capacitor.plugin.PdfViewer

import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.fendator.capacitor.BridgeHarness
import com.fendator.capacitor.R
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * launch() through the bridge, downloading from a local https server whose self-signed certificate
 * the test trusts. pdfium is native Android code: on the JVM PDFView's decoding thread fails to open
 * the document (the UnsatisfiedLinkError is caught there and logged by PDFView, nothing crashes),
 * so the job ends with the bytes handed to PDFView.
 */
@RunWith(RobolectricTestRunner::class)
class FendatorPdfViewerTest {
    private val harness by lazy { BridgeHarness() }
    private val loopback = InetAddress.getLoopbackAddress()
    private var server: HttpsServer? = null
    /**
     * serve() replaces the process-wide default factory. Keeping this one lets tearDown restore
     * it, so later tests do not inherit trust in the test certificate.
     */
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        // The server is null when the test never served anything.
        server?.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * JSONObject.put with a null value removes the key, so a null url sends no "url" option.
     */
    private fun launch(url: String?) = harness.call("FendatorPdfViewer", "launch", JSONObject().put("url", url))

    /** Serves [pdf] at /doc.pdf (nothing else) and returns the server's base url. */
    private fun serve(): String {
        // Must match the -storepass given to keytool.
        val password = "secret".toCharArray()
        // The same store is both key and trust material, so the self-signed certificate vouches
        // for itself.
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        // Made inside the test, with the providers Robolectric set up (Conscrypt first): the JDK's
        // own TLS classes fail to initialise under Conscrypt's EC parameters, leaving the download
        // thread to die without calling back.
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(
            KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null,
        )
        // HttpsURLConnection clients in this process then trust the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val server = HttpsServer.create(InetSocketAddress(loopback, 0), 0).also { this.server = it }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Only this path is served; other paths get the server's 404.
        server.createContext("/doc.pdf") { exchange ->
            exchange.sendResponseHeaders(200, pdf.size.toLong())
            exchange.responseBody.use { it.write(pdf) }
        }
        server.start()
        // The host is the loopback IP literal, which matches the certificate's SAN ip entry. The
        // CN "localhost" would not match an IP host.
        return "https://${loopback.hostAddress}:${server.address.port}"
    }

    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)
        ?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() } }
        ?: emptySequence())

    /**
     * getDeclaredField does not search superclasses, so an inherited field throws here.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun launchShowsTheDownloadedPdfInTheModalDialogAndBackClosesIt() {
        val answer = launch("${serve()}/doc.pdf?token=abc")
        assertTrue(answer.getJSONObject("data").getBoolean("completed"))

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(R.style.BrowserDialog, (dialog.context as ContextThemeWrapper).themeResId)
        assertEquals(R.style.SlidingDialogAnimation, dialog.window!!.attributes.windowAnimations)
        val views = dialog.window!!.decorView.all()
        // The progress bar stays visible because the document never finishes opening on the JVM.
        assertEquals(View.VISIBLE, views.filterIsInstance<ProgressBar>().single().visibility)
        // PDFView.load() hands the bytes to its decoding task, where pdfium would open them.
        val pdfView = views.filterIsInstance<PDFView>().single()
        assertArrayEquals(pdf, pdfView.field("decodingAsyncTask")!!.field("docSource")!!.field("data") as ByteArray)

        // Only the key's release closes the dialog.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isShowing)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        harness.idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun failedDownloadClosesTheOpenedDialogAndResolvesNotCompleted() {
        // Nothing is served there: the server answers 404.
        val answer = launch("${serve()}/missing.pdf")
        // A 404 resolves with completed false rather than rejecting.
        assertFalse(answer.getJSONObject("data").getBoolean("completed"))
        harness.idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun launchRejectsMissingBlankNonPdfAndInsecureUrls() {
        mapOf(
            null to "Must provide a url to open",
            " " to "Must provide a url to open",
            "https://localhost/doc.txt" to "Must provide a valid pdf link",
            "http://localhost/doc.pdf" to "Cannot handle unsecure (http) urls",
        ).forEach { (url, message) ->
            val answer = launch(url)
            // The url names the failing case, and a null url prints as "null".
            assertFalse(url, answer.getBoolean("success"))
            assertEquals(message, answer.getJSONObject("error").getString("message"))
        }
        // None of the rejected urls opens a dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    companion object {
        /**
         * A minimal one-page PDF. Only byte equality with what PDFView receives is checked.
         */
        private val pdf = ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 99 99]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()

        /** A self-signed key and certificate for the loopback address, made by the JDK's keytool. */
        private val keyStore: File by lazy {
            // Lives in the companion object, so one keystore is made per JVM and shared by all
            // tests.
            val file = File(Files.createTempDirectory("pdf").toFile().apply { deleteOnExit() }, "local.p12")
            // Uses the keytool of the running JDK. A validity of 1 day covers a test run, and the
            // SAN ip lets hostname checks pass for the IP url.
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "local", "-keyalg", "RSA", "-validity", "1",
                "-dname", "CN=localhost", "-ext", "SAN=ip:${InetAddress.getLoopbackAddress().hostAddress}",
            ).redirectErrorStream(true).start()
            // Draining the output keeps keytool from blocking on a full pipe before waitFor.
            keytool.inputStream.readBytes()
            check(keytool.waitFor() == 0) { "keytool failed" }
            // Files registered with deleteOnExit are deleted in reverse order. The file goes
            // first, leaving the directory empty for its own deletion.
            file.apply { deleteOnExit() }
        }
    }
}
