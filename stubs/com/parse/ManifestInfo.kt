/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK
 * (com.parse), which no registry here serves. Only the members this app calls are provided.
 */
package com.parse

import android.content.Context

object ManifestInfo {
    /**
     * The application label from the manifest.
     */
    @JvmStatic
    fun getDisplayName(context: Context): String {
        return context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    }
}
