package com.fendator.capacitor.app.migration

import android.content.Context
import android.os.Build

/**
 * Reads the installed version code of the app from the package manager.
 */
class PackageManagerVersionCodeProvider(private val context: Context) : VersionCodeProvider {
    override fun getVersionCode(): Int {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from Android P; versionCode is deprecated there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt keeps only the low 32 bits, so a version code major held in the upper half is
            // dropped.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }
}
