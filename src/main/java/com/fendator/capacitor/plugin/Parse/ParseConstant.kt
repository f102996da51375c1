package com.fendator.capacitor.plugin.Parse

/**
 * Shared plugin name, log prefix, module name and push payload key used across the Parse plugin.
 */
object ParseConstant {

    internal const val MODULE_NAME = "parse"

    internal const val LOGGER_PREFIX = "com.parse.push"

    internal const val PLUGIN_NAME = "FendatorParse"

    object Key {

        const val PUSH_PAYLOAD = "com.parse.Data"

    }

}
