/*
 * Shows caller-supplied content as a full-screen AlertDialog over an activity. The FrameLayout
 * overload wraps the content in a vertical LinearLayout and delegates to the LinearLayout
 * overload. That overload hides the keyboard, sizes the content to the visible window frame,
 * builds the dialog, sets the slide animation and back-key handling, then shows it. Each open
 * stores its dialog in one lateinit field, so close acts on the latest dialog and throws if open
 * was never called.
 */
package com.fendator.capacitor.util.view

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.fendator.capacitor.R

class ModalAlertDialog {

    private lateinit var alertDialog: AlertDialog

    fun open(contentLayout: FrameLayout, hostActivity: Activity): AlertDialog {
        val layout = LinearLayout(hostActivity)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // A weight of 1 lets the wrapped content take all vertical space in the wrapper.
        layout.addView(
            contentLayout,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
        )

        return open(layout, hostActivity)
    }

    fun open(contentLayout: LinearLayout, hostActivity: Activity): AlertDialog {
        // Hides the keyboard before the dialog takes focus, so it does not stay over the dialog.
        dismissKeyboard(hostActivity)
        setContentLayoutMinSize(contentLayout, hostActivity)
        createAlertDialog(contentLayout, hostActivity)
        setupAnimation()
        setBackButtonBehavior()
        alertDialog.show()

        return alertDialog
    }

    private fun dismissKeyboard(hostActivity: Activity) {
        val view: View? = hostActivity.currentFocus
        if (view != null) {
            val imm =
                hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun setContentLayoutMinSize(contentLayout: LinearLayout, hostActivity: Activity) {
        val rect = Rect()
        val window: Window = hostActivity.window
        // The visible frame leaves out areas covered by system bars; with a 1080x2200 frame and a
        // share of 1.0, the minimum size is 1080x2200.
        window.decorView.getWindowVisibleDisplayFrame(rect)

        // use this share of the visible display frame
        val percentage = 1.0f
        contentLayout.minimumWidth = (rect.width() * percentage).toInt()
        contentLayout.minimumHeight = (rect.height() * percentage).toInt()
    }

    private fun createAlertDialog(contentLayout: LinearLayout, hostActivity: Activity) {
        val builder = AlertDialog.Builder(
            hostActivity,
            R.style.BrowserDialog
        )
        builder.setView(contentLayout)
        // Later steps read this field, so the dialog must be created before the animation and key
        // listener are set.
        alertDialog = builder.create()
    }

    private fun setupAnimation() {
        // With no window there is nothing to animate, so the step is skipped.
        val window = alertDialog.window ?: return

        window.setWindowAnimations(R.style.SlidingDialogAnimation)

        // apply the animation again once the decor view has been laid out
        window.decorView.post {
            window.setWindowAnimations(R.style.SlidingDialogAnimation)
        }
    }

    private fun setBackButtonBehavior() {
        // Returning true marks every key event as handled; only a released back key closes the
        // dialog.
        alertDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                alertDialog.onBackPressed()
            }

            true
        }
    }

    fun close() {
        // Closing goes through the same back-press path as the back key.
        alertDialog.onBackPressed()
    }
}
