/*
 * Numeric outcome codes sent to JavaScript in the response field, where Success is 0.
 */
package com.fendator.capacitor.plugin.Biometrics.model

enum class BiometricResponse(val value: Int) {
    Success(0),
    AuthenticationFailed(1),
    UserCanceled(2),
    UserFallback(3),
    BiometryNotAvailable(4),
    BiometryNotEnrolled(5),
    BiometryLockout(6)
}
