/*
 * Reads the night-mode flag from the context's configuration and supplies one fixed light color
 * set; getColorSet ignores that flag.
 */
package com.fendator.capacitor.util.system

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

object ThemeUtils {
    fun isInDarkMode(context: Context): Boolean {
        // Masking uiMode keeps only the night bits and drops the UI mode type bits.
        val currentNightMode =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    fun getColorSet(): ColorSet{
        return ColorSet(text = Color.BLACK, background = Color.WHITE,
            highlight = Color.parseColor("#00A4FD"), textOnHighlight = Color.WHITE)
    }

}
