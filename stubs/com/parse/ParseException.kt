/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK
 * (com.parse), which no registry here serves. Only the members this app calls are provided.
 */
package com.parse

/**
 * The error handed to save and subscribe callbacks when the installation could not be stored.
 */
class ParseException(message: String?) : Exception(message)
