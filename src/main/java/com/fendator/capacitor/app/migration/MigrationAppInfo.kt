/*
 * Pairs an app version code with a WebView hostname, as stored by the preferences provider.
 */
package com.fendator.capacitor.app.migration

data class MigrationAppInfo(val appVersionCode: Int, val hostnameUrl: String)
