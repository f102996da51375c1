package com.fendator.capacitor.plugin.Parse

import com.getcapacitor.Bridge

/**
 * Returns null when the registered plugin instance is not a FendatorParse.
 */
internal fun Bridge.getParsePlugin(): FendatorParse? {
    return this.getPlugin(ParseConstant.PLUGIN_NAME).instance as? FendatorParse
}
