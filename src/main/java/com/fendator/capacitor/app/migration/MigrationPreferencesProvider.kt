/*
 * Gives the current version code, hostname and backend URL next to the last stored pair, so
 * callers can compare them.
 */
package com.fendator.capacitor.app.migration

interface MigrationPreferencesProvider {
    val currentVersionCode: Int
    val currentHostname: String
    val currentBackendUrl: String
    val storedAppInfo: MigrationAppInfo?

    fun storeAppInfo(appVersionCode: Int, hostnameUrl: String)
    fun storeAppInfo(appInfo: MigrationAppInfo)
}
