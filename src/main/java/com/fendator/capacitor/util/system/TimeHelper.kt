package com.fendator.capacitor.util.system

/**
 * Wall-clock time, so consecutive readings can jump backwards if the system clock changes.
 */
object TimeHelper {
    /**
     * Get the current system time in millis
     */
    val now: Long
        get() = System.currentTimeMillis()
}
