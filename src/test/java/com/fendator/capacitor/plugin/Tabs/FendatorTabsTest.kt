/*
 * Exercises the FendatorTabs plugin under Robolectric: it calls the plugin's bridge methods
 * through a BridgeHarness, then drives the resulting ModalView's WebView clients, top bar and
 * dialogs by hand. Each test opens tabs with the open helper, which sends a full option set and
 * finds the tab in FendatorTabs.instance.modalViews by the returned tabId. Assertions read the
 * view tree through topBar and label, and read what the plugin emits to listeners registered with
 * harness.listen. Tests whose result is posted to the main looper call harness.idle first, so that
 * posted work has run before anything is checked.
 */
package com.fendator.capacitor.plugin.Tabs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fendator.capacitor.BridgeHarness
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.FirebaseApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class FendatorTabsTest {
    // Robolectric creates App for each test in one JVM, and Firebase keeps its default app.
    @After fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /**
     * JUnit creates a new test-class instance for every test, so each test gets its own harness.
     */
    private val harness = BridgeHarness()
    /**
     * The URL every tab opens with; load and close events in the tests are expected to report it
     * back.
     */
    private val start = "https://example.test/start"

    /** Opens a tab through the bridge (a null value leaves the option out); returns its tabId and ModalView. */
    private fun open(vararg extra: Pair<String, Any?>): Pair<String, ModalView> {
        // This is the full option set the tests rely on; a call with only url is refused because
        // theme is missing. The pattern "/done$" is what the close-on-match case checks against.
        val options = JSONObject().put("url", start).put("title", "Docs").put("closeButtonTitle", "Done")
            .put("theme", JSONObject().put("bgColor", JSONArray("[255,255,255,255]")).put("fgColor", JSONArray("[0,0,255,255]")))
            .put("pattern", "/done$").put("buttonRight", JSONObject().put("title", "Share"))
        // Extras are put after the defaults, so they replace them; org.json's put with a null
        // value removes the key, which is how a null leaves an option out.
        extra.forEach { options.put(it.first, it.second) }
        // The resolved call carries the id under data.tabId; getValue throws if the plugin did not
        // register a tab under that id.
        val tabId = harness.call("FendatorTabs", "open", options).getJSONObject("data").getString("tabId")
        return tabId to FendatorTabs.instance.modalViews.getValue(tabId)
    }

    /**
     * The WebView's parent holds the progress bar at index 0, as the first test asserts, and the
     * top bar at index 1.
     */
    private fun topBar(tab: ModalView) = (tab.webView.parent as ViewGroup).getChildAt(1) as ViewGroup
    /**
     * A button may be a container wrapping its text, so its first child is read as the TextView;
     * the result is null when the top bar has no view with that id.
     */
    private fun label(tab: ModalView, id: Int): String? = topBar(tab).findViewById<View>(id)?.let {
        (if (it is ViewGroup) it.getChildAt(0) else it) as TextView
    }?.text?.toString()

    /**
     * Dispatches a DOWN then an UP at (0,0); Android's View turns that pair into a click, so the
     * view's real touch handling is exercised.
     */
    private fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }

    /**
     * Returns only the data object of the event that harness.await yields for the listener.
     */
    private fun event(listener: String) = harness.await(listener).getJSONObject("data")

    /**
     * Depth-first list of v and its whole subtree, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun openShowsTheFullScreenTabLoadingUrlAndResolvesTabId() {
        val (_, tab) = open()
        val webView = tab.webView
        assertEquals(start, shadowOf(webView).lastLoadedUrl)
        // The tab's WebView is expected to carry the same user agent as the bridge's WebView.
        assertEquals(harness.webView.settings.userAgentString, webView.settings.userAgentString)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The tab's WebView lives in the latest dialog's window, so the tab is shown as that
        // dialog.
        assertSame(dialog.window!!.decorView, webView.rootView)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.height)
        assertTrue((webView.parent as ViewGroup).getChildAt(0) is ProgressBar)
        assertEquals("Done", label(tab, ModalView.ID_BUTTON_LEFT))
        assertEquals("Docs", label(tab, ModalView.ID_TITLE))
        assertEquals("Share", label(tab, ModalView.ID_BUTTON_RIGHT))

        // Only url is given here, so the plugin rejects the call with an error message; the next
        // assertion checks that no new dialog was shown.
        val rejected = harness.call("FendatorTabs", "open", JSONObject().put("url", start))
        assertEquals("`theme` is missing", rejected.getJSONObject("error").getString("message"))
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun openWithoutRightButtonOrWithAMissingIconShowsTheTabWithoutOne() {
        // Two cases lead to no right button while the title still shows: null removes the option,
        // and the other gives an icon file that does not exist.
        for (buttonRight in listOf(null, JSONObject().put("icon", "missing.png"))) {
            val (_, tab) = open("buttonRight" to buttonRight)
            assertEquals("Docs", label(tab, ModalView.ID_TITLE))
            assertNull(topBar(tab).findViewById<View>(ModalView.ID_BUTTON_RIGHT))
        }
    }

    @Test
    fun pageEventsButtonsAndEachCloseReachTheWebSide() {
        // All five listeners are registered before the tab opens; map returns a List, whose
        // destructuring reaches component5.
        val (started, finished, failed, pressed, closed) =
            listOf("loadStarted", "loadFinished", "loadError", "buttonPressed", "closed").map { harness.listen("FendatorTabs", it) }
        val (tabId, tab) = open()
        val webView = tab.webView
        val client = shadowOf(webView).webViewClient
        // The WebViewClient callbacks are called directly, as the WebView would call them during a
        // load.
        client.onPageStarted(webView, start, null)
        // The whole JSON string is compared, so the event must hold exactly url and tabId in this
        // key order.
        assertEquals(JSONObject().put("url", start).put("tabId", tabId).toString(), event(started).toString())
        val bar = (webView.parent as ViewGroup).getChildAt(0) as ProgressBar
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 40)
        // Progress below 100 shows the bar at that value; 100 hides it as INVISIBLE rather than
        // GONE.
        assertEquals(40 to View.VISIBLE, bar.progress to bar.visibility)
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
        assertEquals(View.INVISIBLE, bar.visibility)
        client.onPageFinished(webView, start)
        assertEquals(start, event(finished).getString("url"))
        // The deprecated four-argument onReceivedError is used, and its description is forwarded
        // under "description".
        @Suppress("DEPRECATION") client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", start)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", event(failed).getString("description"))
        tap(topBar(tab).findViewById<View>(ModalView.ID_BUTTON_RIGHT)!!)
        assertEquals(tabId, event(pressed).getString("tabId"))

        fun assertClosed(id: String, url: String, userCancelled: Boolean) {
            assertEquals(JSONObject().put("url", url).put("userCancelled", userCancelled).put("tabId", id).toString(),
                event(closed).toString())
            // Checks that no second closed event follows, so each close emits exactly one.
            assertNull(harness.poll(closed))
            // A closed tab is removed from modalViews.
            assertFalse(id in FendatorTabs.instance.modalViews)
        }
        // The close button
        tap(topBar(tab).findViewById<View>(ModalView.ID_BUTTON_LEFT)!!)
        // Closing with the close button reports userCancelled true.
        assertClosed(tabId, start, true)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Back goes back in the history, and closes on the first page
        val (backId, back) = open()
        // Two history entries let the first back press go back one page instead of closing.
        listOf(start, "https://example.test/second").forEach(shadowOf(back.webView)::pushEntryToHistory)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The back key's effect is checked only after the looper has run.
        harness.idle()
        assertEquals(1, shadowOf(back.webView).goBackInvocations)
        assertNull(harness.poll(closed))
        // After goBack the history sits on its first entry, so this second press closes the tab,
        // again as user-cancelled.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertClosed(backId, start, true)

        // A URL matching pattern, found anywhere in it
        val (matchId, match) = open()
        val matchClient = shadowOf(match.webView).webViewClient
        // The pattern is searched anywhere in the URL: "/done$" needs "/done" at the very end, so
        // ".../done/not" loads normally.
        assertFalse(matchClient.shouldOverrideUrlLoading(match.webView, "https://example.test/done/not"))
        // Returning true means the WebView does not load the matching URL; the tab closes with
        // that URL and userCancelled false.
        assertTrue(matchClient.shouldOverrideUrlLoading(match.webView, "https://example.test/x/done"))
        assertClosed(matchId, "https://example.test/x/done", false)

        // close(tabId)
        val (closeId, _) = open()
        // Closing through the bridge resolves with success true and reports userCancelled false.
        assertTrue(harness.call("FendatorTabs", "close", JSONObject().put("tabId", closeId)).getBoolean("success"))
        assertClosed(closeId, start, false)
    }

    @Test
    fun setTitleAndSetRightButtonChangeTheOpenTab() {
        val (tabId, tab) = open()
        harness.call("FendatorTabs", "setTitle", JSONObject().put("tabId", tabId).put("title", "Other"))
        assertEquals("Other", label(tab, ModalView.ID_TITLE))
        harness.call("FendatorTabs", "setRightButton",
            JSONObject().put("tabId", tabId).put("buttonRight", JSONObject().put("title", "Edit")))
        assertEquals("Edit", label(tab, ModalView.ID_BUTTON_RIGHT))
        // Replacing the right button leaves exactly one view with its id in the top bar, not the
        // old one plus the new one.
        assertEquals(1, views(topBar(tab)).count { it.id == ModalView.ID_BUTTON_RIGHT })
        // setRightButton without buttonRight removes the button.
        harness.call("FendatorTabs", "setRightButton", JSONObject().put("tabId", tabId))
        assertNull(label(tab, ModalView.ID_BUTTON_RIGHT))
    }

    @Test
    fun aFileInputOpensTheChooserAndGetsTheChosenFile() {
        val (_, tab) = open()
        val chosen = mutableListOf<Array<Uri>?>()
        // createIntent returns null, so the plugin must build its own picker intent, which is
        // asserted below to be ACTION_GET_CONTENT inside ACTION_CHOOSER.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val file = Uri.parse("content://docs/1")
        // The first round returns OK with the file as data; the second returns CANCELED with no
        // data.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            // The callback appends whatever array the plugin passes back; returning true means the
            // plugin took the request.
            assertTrue(shadowOf(tab.webView).webChromeClient!!.onShowFileChooser(tab.webView, { chosen += it }, params))
            val chooser = shadowOf(harness.activity).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // receiveResult delivers the result to the activity as if the chooser had finished.
            shadowOf(harness.activity).receiveResult(chooser, result, data)
            harness.idle()
        }
        // OK yields a one-element array holding the file, and a cancel yields null.
        assertEquals(listOf(listOf(file), null), chosen.map { it?.toList() })
    }

    /** Records how the page's auth request was answered. */
    private class Auth : HttpAuthHandler() {
        var answer: Any? = null
        /**
         * Returning true tells the caller that stored credentials may be used for this request.
         */
        override fun useHttpAuthUsernamePassword() = true
        override fun proceed(username: String, password: String) { answer = listOf(username, password) }
        override fun cancel() { answer = "cancel" }
    }

    /** Keeps HTTP auth credentials as the platform WebView does (Robolectric's does not). */
    private class PageView(activity: Activity, var page: String) : WebView(activity) {
        /**
         * Credentials are keyed by "host/realm", so another realm on the same host finds nothing.
         */
        val stored = HashMap<String, Array<String>>()
        /**
         * page is mutable, so the test can switch the page between http and https.
         */
        override fun getUrl() = page
        @Deprecated("") override fun getHttpAuthUsernamePassword(host: String, realm: String) = stored["$host/$realm"]
        @Deprecated("") override fun setHttpAuthUsernamePassword(host: String, realm: String, username: String, password: String) {
            stored["$host/$realm"] = arrayOf(username, password)
        }
    }

    @Test
    fun basicAuthOverHttpsAsksWithLoginDialogOrUsesStoredCredentials() {
        // Basic auth is enabled for this tab, and the login button is given its own title.
        val (_, tab) = open("basicAuthConfig" to JSONObject().put("enabled", true).put("loginButtonTitle", "Sign in"))
        val client = shadowOf(tab.webView).webViewClient
        val view = PageView(harness.activity, "http://example.test/")
        // Each request uses a fresh Auth, asks for host example.test with the given realm, and
        // idles so the plugin's dialog or answer is in place.
        fun request(realm: String = "Team") = Auth().also {
            client.onReceivedHttpAuthRequest(view, it, "example.test", realm)
            harness.idle()
        }
        val shown = ShadowDialog.getLatestDialog()
        // Not over https: refused without a dialog
        assertEquals("cancel", request().answer)
        assertSame(shown, ShadowDialog.getLatestDialog())

        view.page = "https://example.test/"
        val first = request()
        val login = ShadowDialog.getLatestDialog() as AlertDialog
        // The first two EditTexts in the login dialog are taken, in view order, as user name and
        // password.
        val (user, password) = views(login.window!!.decorView).filterIsInstance<EditText>()
        user.setText("ann")
        password.setText("secret")
        assertEquals("Sign in", login.getButton(DialogInterface.BUTTON_POSITIVE).text)
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        harness.idle()
        assertEquals(listOf("ann", "secret"), first.answer)
        // The tab's previousFailureCount is expected to read 1 after this one answered login.
        assertEquals(1, tab.previousFailureCount)

        // Stored credentials, without a dialog
        assertEquals(listOf("ann", "secret"), request().answer)
        assertSame(login, ShadowDialog.getLatestDialog())

        // Cancel cancels the request and any later one
        val other = request("Other")
        val cancelDialog = ShadowDialog.getLatestDialog() as AlertDialog
        cancelDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        harness.idle()
        assertEquals("cancel", other.answer)
        // After the cancel, even realm Team, which has stored credentials, is refused and no
        // dialog opens.
        assertEquals("cancel", request().answer)
        assertSame(cancelDialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun otherSchemesAndDownloadsOpenInAnotherAppOrPdfsInTheViewer() {
        val (_, tab) = open()
        val webView = tab.webView
        // One activity is registered to take ACTION_VIEW for both the mailto and the zip URL.
        val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Viewer" } }
        val mail = Uri.parse("mailto:ann@example.test")
        val zip = Uri.parse("https://example.test/a.zip")
        listOf(mail, zip).forEach { shadowOf(harness.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, it), app) }

        // A scheme the WebView does not load is overridden and opened in the app that takes it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mail.toString()))
        assertEquals(mail, shadowOf(harness.activity).nextStartedActivity.data)
        // An https link is not overridden; the zip reaches the plugin only as a download, which it
        // also opens in the registered app.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, zip.toString()))
        val downloads = shadowOf(webView).downloadListener
        downloads.onDownloadStart(zip.toString(), "", "", "application/zip", 1)
        val started = shadowOf(harness.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to zip, started.action to started.data)

        // A PDF no app takes opens in the PDF viewer (its download fails here: nothing listens)
        val port = ServerSocket(0).use { it.localPort }
        // No app is registered for this PDF URL, so the plugin should open its own viewer instead
        // of starting an activity.
        downloads.onDownloadStart("https://127.0.0.1:$port/doc.pdf", "", "", "application/pdf", 1)
        // The viewer appears only after the failed download, so the looper is idled every 10 ms
        // for at most 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        fun pdfShown() = ShadowDialog.getShownDialogs().any { d -> views(d.window!!.decorView).any { it is PDFView } }
        while (!pdfShown() && System.currentTimeMillis() < end) harness.idle().also { Thread.sleep(10) }
        assertTrue(pdfShown())
        assertNull(shadowOf(harness.activity).nextStartedActivity)
    }
}
