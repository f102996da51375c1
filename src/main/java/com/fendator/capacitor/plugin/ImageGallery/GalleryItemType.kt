package com.fendator.capacitor.plugin.ImageGallery

/**
 * value is the type string the web side sends for an item and the one written to a Parcel.
 */
enum class GalleryItemType(val value: String) {
    IMAGE("image"),
    GIF_IMAGE("gif"),
    VIDEO("video");

    companion object {
        /**
         * A null or unknown string is read as IMAGE, so such an item shows its url as a photo.
         */
        fun fromString(value: String?): GalleryItemType {
            // Comparison is case-sensitive: "VIDEO" or "Gif" falls back to IMAGE, as null does.
            return values().firstOrNull { type -> type.value == value } ?: IMAGE
        }
    }
}
