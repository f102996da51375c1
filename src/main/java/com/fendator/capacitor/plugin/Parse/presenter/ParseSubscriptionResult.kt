/*
 * Outcome of a channel subscribe or unsubscribe call; the Error message may be null.
 */
package com.fendator.capacitor.plugin.Parse.presenter

sealed class ParseSubscriptionResult {
    object Success: ParseSubscriptionResult()
    class Error(val errorMessage: String?): ParseSubscriptionResult()
}
