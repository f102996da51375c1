/*
 * The contract the view uses to fetch dialog text and report prompt outcomes as integers.
 */
package com.fendator.capacitor.plugin.Biometrics.presenter

interface BiometricPresenterInterface {
    fun getBiometricDialogSubtitle(): CharSequence
    fun getBiometricDialogTitle(): CharSequence
    fun onPromptResponse(errorCode: Int)
}
