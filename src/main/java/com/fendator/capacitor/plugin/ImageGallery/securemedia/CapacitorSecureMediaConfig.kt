package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider.Companion.CONFIG_KEY_BACKEND_URL
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider.Companion.CONFIG_KEY_EXTRA
import com.getcapacitor.CapConfig

/**
 * backendUrl is plugins.extra.backendUrl of the Capacitor config, the same value the session
 * migration reads, and an empty string when it is not set.
 */
class CapacitorSecureMediaConfig(config: CapConfig) {
    /**
     * Read once at construction; a later change to the config is not seen by this instance.
     */
    val backendUrl: String = config.getPluginConfiguration(CONFIG_KEY_EXTRA).getString(CONFIG_KEY_BACKEND_URL, "")
}
