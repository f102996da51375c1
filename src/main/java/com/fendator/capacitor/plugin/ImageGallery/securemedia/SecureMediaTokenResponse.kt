/*
 * Holds a token and its integer lifetime, mapped by Gson from JSON.
 */
package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.google.gson.annotations.SerializedName

data class SecureMediaTokenResponse(
    @SerializedName("token") val token: String,
    @SerializedName("lifetime") val lifetime: Int)
