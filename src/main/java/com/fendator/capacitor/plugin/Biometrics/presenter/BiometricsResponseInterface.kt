/*
 * Callbacks that receive the final result of a single prompt; FendatorBiometrics implements them.
 */
package com.fendator.capacitor.plugin.Biometrics.presenter

import com.fendator.capacitor.plugin.Biometrics.model.BiometricResponse

interface BiometricsResponseInterface {
    fun onAuthenticated()
    fun onError(response: BiometricResponse)
}
