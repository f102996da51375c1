/*
 * Capacitor plugin whose single composeMail method resolves each call at once, without reading
 * arguments or returning a value.
 */
package com.fendator.capacitor.plugin.Mail

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "FendatorMail",
    permissions = [],
)
class FendatorMail: Plugin() {
    @PluginMethod
    fun composeMail(call: PluginCall) {
        call.resolve()
    }
}
