/*
 * Models one gallery entry (image, GIF or video) that can be built from a JSON object or from a
 * Parcel, and written back to a Parcel. The Parcel constructor reads fields in the same order
 * writeToParcel writes them, so the two must change together. photoUrl selects the still to
 * display: the thumbnail for videos, the media URL otherwise. The secure flag is stored as 1 or 0
 * and exposed as a Boolean.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class GalleryItem( // use data to get the following methods: equals(), hashcode(), toString()
    var url: String, val width: Int, val height: Int,
    val type: GalleryItemType,
    val title: String,
    val thumbnailUrl: String,
    val isSecureMediaUrlInt: Int // 1 when the media URL is secure, otherwise 0
) : Parcelable {

    /**
     * Computed once at construction from type, so a later assignment to the var url does not
     * change it; a video without a thumbnailUrl gets "".
     */
    val photoUrl: String = when (type) {
        GalleryItemType.VIDEO -> thumbnailUrl
        GalleryItemType.IMAGE,
        GalleryItemType.GIF_IMAGE -> url
    }

    /**
     * Also fixed at construction, since type is a val.
     */
    val isVideo = type == GalleryItemType.VIDEO

    val isSecureMediaUrl: Boolean get() = isSecureMediaUrlInt == 1

    /**
     * width, height and type are required, because getInt and getString throw JSONException when a
     * key is missing. url, title and thumbnailUrl default to "", and a missing isSecureMediaUrl
     * becomes 0.
     */
    constructor(imageObject: JSONObject) : this(
        imageObject.optString("url"),
        imageObject.getInt("width"),
        imageObject.getInt("height"),
        GalleryItemType.fromString(imageObject.getString("type")),
        imageObject.optString("title", ""),
        imageObject.optString("thumbnailUrl", ""),
        isSecureMediaUrlInt = if(imageObject.optBoolean("isSecureMediaUrl", false))  1 else 0
    )

    /**
     * Reads url, width, height, type, title, thumbnailUrl and the secure Int in write order. Null
     * strings become "", except type, which is passed to GalleryItemType.fromString as read.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        GalleryItemType.fromString(source.readString()),
        source.readString() ?: "",
        source.readString() ?: "",
        isSecureMediaUrlInt = source.readInt()
    )

    /**
     * Field order here defines the wire format read by the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(type.value)
        parcel.writeString(title)
        parcel.writeString(thumbnailUrl)
        parcel.writeInt(isSecureMediaUrlInt)
    }

    /**
     * No file descriptors are among the written fields, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static CREATOR field to unparcel, and a companion named CREATOR
     * provides it.
     */
    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(parcel: Parcel): GalleryItem {
            return GalleryItem(parcel)
        }

        /**
         * Returns an all-null array for the framework to fill.
         */
        override fun newArray(size: Int): Array<GalleryItem?> {
            return arrayOfNulls(size)
        }
    }
}
