/*
 * A Capacitor plugin that exposes biometric checks to JavaScript. It reports hardware support, and
 * it keeps an enabled flag, a timestamp and an expiry window in the app-private SharedPreferences
 * named after the package. authenticate stores the pending PluginCall, then builds a BiometricView
 * on the UI thread with this plugin as the listener. The presenter later calls onAuthenticated or
 * onError, which resolve the stored call and clear it. Only one call is held, so a second
 * authenticate before the first finishes overwrites the first, and the first is never resolved.
 */
package com.fendator.capacitor.plugin.Biometrics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.Biometrics.presenter.BiometricsResponseInterface
import com.fendator.capacitor.plugin.Biometrics.view.BiometricView

import java.util.Date

@CapacitorPlugin(
    name = FendatorBiometrics.PLUGIN_ID,
    permissions = [
        Permission(
            alias = "biometrics",
            strings = [android.Manifest.permission.USE_BIOMETRIC]
        )
    ]
)
class FendatorBiometrics : Plugin(), BiometricsResponseInterface {
    /**
     * Set by authenticate and nulled after one resolve, so a late second callback from the
     * presenter is ignored.
     */
    private var call: PluginCall? = null
    private val TAG: String = "Biometrics"

    companion object {
        const val PLUGIN_ID = "FendatorBiometrics"
        const val BIOMETRICS_ENABLED = "BIOMETRICS_ENABLED"
        const val BIOMETRICS_TIMESTAMP = "BIOMETRICS_TIMESTAMP"
        const val BIOMETRICS_MAX_ELAPSED_TIME = "BIOMETRICS_MAX_ELAPSED_TIME"

        fun biometricsEnabled(context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(BIOMETRICS_ENABLED, false)
        }

        /**
         * Every call also resets the window to 30000 ms, whether biometrics are being enabled or
         * disabled.
         */
        fun enableBiometrics(context: Context, enabled: Boolean) {
            val editor = context
                .getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
            editor.putLong(BIOMETRICS_MAX_ELAPSED_TIME, 30 * 1000L)
                .apply() // 30 seconds
            editor.putBoolean(BIOMETRICS_ENABLED, enabled).apply()
        }

        fun setTimeStamp(context: Context) {
            val editor = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
            editor.putLong(BIOMETRICS_TIMESTAMP, Date().time).apply()
        }

        /**
         * Example: with a timestamp of 1,000,000 and a window of 30,000, this returns true once
         * now exceeds 1,030,000. If neither key is stored, both default to 0, so any current time
         * counts as elapsed.
         */
        fun biometricTimerElapsed(context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return Date().time > sharedPreferences.getLong(BIOMETRICS_TIMESTAMP, 0) +
                    sharedPreferences.getLong(BIOMETRICS_MAX_ELAPSED_TIME, 0)
        }
    }

    @PluginMethod
    fun deviceSupportsBiometrics(call: PluginCall) {
        val packageManager = context.packageManager
        val hasFingerPrint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        // The iris and face features are only queried on API 29 and above; on older releases they
        // count as absent.
        val hasIris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) else false
        val hasFace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) else false
        if (hasFingerPrint || hasIris || hasFace) {
            // biometryType comes from a string resource, not from which feature matched.
            call.resolve(JSObject().put("response", true)
                .put("biometryType", context.getString(R.string.biometryMethod)))
        } else {
            call.resolve(JSObject().put("response", false).put("biometryType", "N/A"))
        }
    }

    @PluginMethod
    fun isBiometricsEnabled(call: PluginCall) {
        call.resolve(JSObject().put("response", biometricsEnabled(bridge.activity.applicationContext)))
    }

    @PluginMethod
    fun enablePermission(call: PluginCall) {
        // A missing or null "enabled" argument disables biometrics.
        enableBiometrics(bridge.activity.applicationContext, call.getBoolean("enabled") ?: false)
        call.resolve()
    }

    @PluginMethod
    fun authenticate(call: PluginCall?) {
        Log.v(TAG, "authenticate")
        this.call = call
        // The prompt is built and shown on the UI thread; bridge.activity must be a BridgeActivity
        // or the cast throws.
        activity.runOnUiThread {
            BiometricView.create(bridge.activity as BridgeActivity, this).showBiometricDialog()
        }
    }

    override fun onAuthenticated() {
        Log.v(TAG, "onAuthenticated")
        // The cast requires the host activity to be MainActivity; only this success path unblocks
        // the content view.
        activity.runOnUiThread { (activity as MainActivity).blockContentView(false) }
        call?.resolve(JSObject().put("response", BiometricResponse.Success.value))
        call = null
    }

    override fun onError(response: BiometricResponse) {
        Log.v(TAG, "onError")
        // Failures resolve rather than reject, so JavaScript tells outcomes apart by the numeric
        // response value.
        call?.resolve(JSObject().put("response", response.value))
        call = null
    }
}
