/*
 * Receives the push payload string that ParsePresenter pulls out of a notification intent.
 */
package com.fendator.capacitor.plugin.Parse.presenter

interface ParseNotificationDataForwarder {
    fun forward(parseDataPayload: String)
}
