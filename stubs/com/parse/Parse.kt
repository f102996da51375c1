/*
 * Stand-in written for this project: a small working replacement for the Parse Android SDK
 * (com.parse), which no registry here serves. Only the members this app calls are provided. There
 * is no Parse server behind it; the current installation is kept in the app's SharedPreferences.
 */
package com.parse

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the configuration given at startup. The context in it decides where the current
 * installation is stored; using the installation before initialize throws IllegalStateException.
 */
object Parse {
    private const val PREFERENCES_NAME = "com.parse.installation"

    @Volatile
    private var configuration: Configuration? = null

    @JvmStatic
    fun initialize(configuration: Configuration) {
        this.configuration = configuration
    }

    /**
     * The preferences of the context given to initialize, where the installation is saved.
     */
    internal fun preferences(): SharedPreferences {
        val context = checkNotNull(configuration) { "Parse.initialize has not been called." }.context
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The server, application id and client key are kept as given; no request is ever sent to
     * the server.
     */
    class Configuration private constructor(
        val context: Context,
        val server: String?,
        val applicationId: String?,
        val clientKey: String?
    ) {
        class Builder(private val context: Context) {
            private var server: String? = null
            private var applicationId: String? = null
            private var clientKey: String? = null

            fun server(server: String): Builder = apply { this.server = server }

            fun applicationId(applicationId: String): Builder = apply { this.applicationId = applicationId }

            fun clientKey(clientKey: String): Builder = apply { this.clientKey = clientKey }

            fun build(): Configuration = Configuration(context, server, applicationId, clientKey)
        }
    }
}
