package com.lanroZo

import com.getcapacitor.Logger

/**
 * Tracks resume and pause calls as counters; the app counts as visible while they differ.
 */
object VisibilityManager {
    private const val TAG = "CapacitorParse-VisibilityManager"
    private var resumeCount = 0
    private var pauseCount = 0

    fun countResumed() {
        resumeCount++
        Logger.info("$TAG Resumed Count: $resumeCount")
    }

    fun countPaused() {
        pauseCount++
        Logger.info("$TAG Paused Count: $pauseCount")
    }

    /*Will know if the push should be visible based on the Resume and Paused Count*/
    fun isVisible(): Boolean {
        // A resume without a matching pause leaves the counts unequal, which means an activity is
        // in the foreground.
        val isVisible: Boolean = resumeCount != pauseCount
        // This log prints the pause count, not the computed visibility.
        Logger.info("$TAG isVisible: $pauseCount")
        return isVisible
    }
}
