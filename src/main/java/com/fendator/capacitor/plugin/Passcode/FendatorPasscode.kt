/*
 * Capacitor plugin that gives JavaScript two device-security calls. deviceHasPasscode resolves
 * {hasPasscode} from KeyguardManager.isKeyguardSecure, which is true when a PIN, pattern or
 * password protects the lock screen. openPasscodeSettings starts the system screen for setting a
 * new password and resolves at once, without waiting for the user to finish.
 */
package com.fendator.capacitor.plugin.Passcode

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
    name = "FendatorPasscode",
    permissions = []
)
class FendatorPasscode : Plugin() {

    @PluginMethod
    fun deviceHasPasscode(call: PluginCall) {
        val keyguardManager = bridge.activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        call.resolve(JSObject().put("hasPasscode", keyguardManager.isKeyguardSecure))
    }

    @PluginMethod
    fun openPasscodeSettings(call: PluginCall) {
        val intent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
        bridge.activity.startActivity(intent)
        call.resolve()
    }
}
