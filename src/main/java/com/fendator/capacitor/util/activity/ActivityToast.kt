package com.fendator.capacitor.util.activity

import android.app.Activity
import android.widget.Toast

/**
 * Shows a short toast; safe to call from any thread, as it is posted to the UI thread.
 */
fun Activity.toast(message: String) {
    // Runs at once when already on the UI thread; otherwise it is posted.
    runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
