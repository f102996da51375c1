package com.fendator.capacitor.util.view

import android.view.View

/**
 * 300 ms fade; the view stays laid out until the end action sets it GONE.
 */
private const val HIDE_ANIMATION_DURATION_MS = 300L

/**
 * Fades the view out and leaves it GONE, with its alpha back at 1, so setting it VISIBLE later
 * shows it again.
 */
fun View.hideWithAnimation() {
    animate()
        .alpha(0f)
        .setDuration(HIDE_ANIMATION_DURATION_MS)
        .withEndAction {
            visibility = View.GONE
            alpha = 1f
        }
}

/**
 * Same as view.hideWithAnimation(); the JVM name keeps it apart from the extension above.
 */
@JvmName("hideViewWithAnimation")
fun hideWithAnimation(view: View) = view.hideWithAnimation()
