package com.fendator.capacitor.plugin.Tabs

import android.app.Activity
import android.text.InputType
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.math.roundToInt

/**
 * Asks for a user name and password when a tab's page requests HTTP basic auth, and answers the
 * request's handler with them. Cancelling cancels the request and stops ModalView from handling
 * further requests of the tab.
 *
 * @param storeCredentials whether the entered credentials are stored in the WebView for host and
 * realm, where ModalView finds them for later requests
 * @param cancelable whether the dialog can be cancelled with the back key or by a touch outside
 */
class LoginDialog(
    private val activity: Activity,
    private val modalView: ModalView,
    private val webView: WebView,
    private val handler: HttpAuthHandler,
    private val host: String?,
    private val realm: String?,
    private val text: Text,
    private val storeCredentials: Boolean,
    private val cancelable: Boolean,
) {

    /**
     * The dialog's texts; ModalView replaces the defaults with those of basicAuthConfig.
     */
    class Text {
        @JvmField var title: String = "Login"
        @JvmField var usernameHint: String = "Username"
        @JvmField var passwordHint: String = "Password"
        @JvmField var loginButton: String = "Login"
        @JvmField var cancelButton: String = "Cancel"
    }

    fun show() {
        val usernameInput = EditText(activity)
        usernameInput.hint = text.usernameHint
        usernameInput.inputType = InputType.TYPE_CLASS_TEXT
        // Single line, so Enter does not add a line break.
        usernameInput.setSingleLine()

        val passwordInput = EditText(activity)
        passwordInput.hint = text.passwordHint
        // The password variation masks the input and only works together with TYPE_CLASS_TEXT.
        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordInput.setSingleLine()

        // 16 dp in pixels: at density 2.75, 16 * 2.75 = 44 px.
        val padding = (16 * activity.resources.displayMetrics.density).roundToInt()
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // No bottom padding; the dialog's buttons come right after the inputs.
        layout.setPadding(padding, padding, padding, 0)
        layout.addView(usernameInput)
        layout.addView(passwordInput)

        // The buttons dismiss without cancelling, so cancel() runs once, whichever way the user
        // declines.
        AlertDialog.Builder(activity)
            .setTitle(text.title)
            .setView(layout)
            .setCancelable(cancelable)
            .setPositiveButton(text.loginButton) { _, _ ->
                login(usernameInput.text.toString(), passwordInput.text.toString())
            }
            .setNegativeButton(text.cancelButton) { _, _ -> cancel() }
            // Back key or touch outside, when cancelable
            .setOnCancelListener { cancel() }
            .show()
    }

    /**
     * setHttpAuthUsernamePassword is deprecated in WebView.
     */
    @Suppress("DEPRECATION")
    private fun login(username: String, password: String) {
        // Every login is counted, so when the page asks again the count tells how many of the
        // logins before were refused.
        modalView.previousFailureCount++
        if (storeCredentials) {
            // Stored before proceed, so the credentials are in place if the page asks again right
            // away.
            webView.setHttpAuthUsernamePassword(host, realm, username, password)
        }
        handler.proceed(username, password)
    }

    private fun cancel() {
        handler.cancel()
        // From here on ModalView leaves further auth requests of this tab unanswered by the
        // dialog.
        modalView.terminateBasicAuthHandling = true
    }
}
