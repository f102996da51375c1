package com.fendator.capacitor.util.system

import android.content.Context
import com.fendator.capacitor.R

/**
 * Singleton object for retrieving localized strings from resources with dynamic placeholder replacement.
 * Handles app name and biometry method placeholder substitution.
 * 
 * Usage:
 * val text = StringManager.getString(context, someStringId)
 */
object StringManager {

    /**
     * Replaces placeholders in a string with their actual values.
     * Currently handles:
     * - {app} -> app name from resources
     * - {biometryMethod} -> biometry method string from resources
     * 
     * @param context Application or Activity context for resource access
     * @param stringId Resource ID of the string to process
     * @return Processed string with placeholders replaced by actual values
     */
    fun getString(context: Context, stringId: Int): String {
        // The app name is substituted first, so a "{biometryMethod}" inside it would also be
        // replaced. Strings without placeholders come back unchanged. Resources are read on every
        // call.
        return context.getString(stringId)
            .replace("{app}", context.getString(R.string.app_name))
            .replace("{biometryMethod}", context.getString(R.string.biometryMethod))
    }

    /**
     * Resource id of the app name
     */
    @JvmField
    val appName = R.string.app_name

    /**
     * Resource id of the biometry method
     */
    @JvmField
    val biometryMethod = R.string.biometryMethod
}
