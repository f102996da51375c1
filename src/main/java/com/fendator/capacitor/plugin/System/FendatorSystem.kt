package com.fendator.capacitor.plugin.System

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Holds the status bar height and screen density that MainActivity measures, for the image
 * gallery to read.
 */
@CapacitorPlugin(name = "FendatorSystem")
class FendatorSystem : Plugin() {
    /**
     * Companion state outlives plugin instances and holds whatever was set last.
     */
    companion object {
        /**
         * Status bar height in dp; null until MainActivity has measured it. @JvmField leaves the
         * JVM names getStatusBarHeight/setStatusBarHeight free for the functions below.
         */
        @JvmField
        var statusBarHeight: Int? = null

        /**
         * Screen density (densityDpi / 160); null until MainActivity has measured it.
         */
        @JvmField
        var screenDensity: Float? = null

        fun setStatusBarHeight(height: Int) {
            statusBarHeight = height
        }

        /**
         * screenDensity has no getter here and is read through the field.
         */
        fun getStatusBarHeight(): Int? = statusBarHeight

        fun setScreenDensity(density: Float) {
            screenDensity = density
        }
    }
}
