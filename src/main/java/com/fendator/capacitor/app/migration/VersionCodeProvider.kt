/*
 * Gives the installed app version code; PackageManagerVersionCodeProvider implements it.
 */
package com.fendator.capacitor.app.migration

interface VersionCodeProvider {
    fun getVersionCode(): Int
}
