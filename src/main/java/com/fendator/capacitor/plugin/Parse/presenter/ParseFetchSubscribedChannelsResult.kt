/*
 * Result of listing subscribed channels: Success carries the channel names as a JSArray, Error
 * carries a message.
 */
package com.fendator.capacitor.plugin.Parse.presenter

import com.getcapacitor.JSArray

sealed class ParseFetchSubscribedChannelsResult {
    class Success(val channels: JSArray): ParseFetchSubscribedChannelsResult()
    class Error(val errorMessage: String): ParseFetchSubscribedChannelsResult()
}
