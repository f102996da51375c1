/*
 * The single operation the plugin calls to display the prompt.
 */
package com.fendator.capacitor.plugin.Biometrics.view

interface BiometricViewInterface {
    fun showBiometricDialog()
}
