/*
 * Provides the migration preferences from a PreferenceWrapper, the package version code and the
 * Capacitor config. The current values are read again on every property access and are never
 * cached. The stored version code and hostname are written under two separate keys. They are read
 * back as one MigrationAppInfo, which is null unless both are present.
 */
package com.fendator.capacitor.app.migration

import com.getcapacitor.CapConfig
import com.fendator.capacitor.util.androidx.PreferenceWrapper

class SharedPrefsMigrationPreferencesProvider(
    private val preferenceWrapper: PreferenceWrapper,
    private val versionCodeProvider: VersionCodeProvider,
    private val appConfig: CapConfig
) : MigrationPreferencesProvider {

    companion object {
        const val CONFIG_KEY_EXTRA = "extra"
        const val CONFIG_KEY_BACKEND_URL = "backendUrl"

        /**
         * Both keys are written by storeAppInfo, and storedAppInfo needs both of them.
         */
        const val PREF_KEY_APP_VERSION_CODE = "PREF_KEY_APP_VERSION_CODE"
        const val PREF_KEY_WEBVIEW_HOSTNAME = "PREF_KEY_WEBVIEW_HOSTNAME"
    }

    override val currentVersionCode: Int
        get() = versionCodeProvider.getVersionCode()

    override val currentHostname: String
        get() = appConfig.hostname

    /**
     * Returns an empty string when no backendUrl is set under the extra plugin config.
     */
    override val currentBackendUrl: String
        get() = appConfig.getPluginConfiguration(CONFIG_KEY_EXTRA).getString(CONFIG_KEY_BACKEND_URL, "")


    override val storedAppInfo: MigrationAppInfo?
        get() {
            val appVersionCode: Int =
                preferenceWrapper.getInt(PREF_KEY_APP_VERSION_CODE, -1)
            // -1 marks a missing key, so a stored version code of -1 also reads as nothing stored.
            if (appVersionCode == -1) return null
            val hostname: String? =
                preferenceWrapper.getString(PREF_KEY_WEBVIEW_HOSTNAME, null)
            // An empty hostname also counts as missing. For example, version code 42 with no
            // hostname gives null rather than a partial MigrationAppInfo.
            return if (hostname.isNullOrEmpty()) null else MigrationAppInfo(appVersionCode, hostname)
        }

    override fun storeAppInfo(appInfo: MigrationAppInfo) {
        preferenceWrapper.putInt(PREF_KEY_APP_VERSION_CODE, appInfo.appVersionCode)
        preferenceWrapper.putString(PREF_KEY_WEBVIEW_HOSTNAME, appInfo.hostnameUrl)
    }

    override fun storeAppInfo(appVersionCode: Int, hostnameUrl: String) {
        storeAppInfo(MigrationAppInfo(appVersionCode, hostnameUrl))
    }
}
