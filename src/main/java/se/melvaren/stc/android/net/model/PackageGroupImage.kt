/*
 * Describes one stored image of a package group, as Gson reads it from JSON, and lets it travel in
 * a Parcel. writeToParcel writes the four strings and the int type in field order, and Creator
 * reads them back in the same order.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PackageGroupImage(

    @SerializedName("Path")
    val path: String,

    @SerializedName("PackageGroupImageID")
    val imageId: String,

    @SerializedName("FileName")
    val fileName: String,

    @SerializedName("Extension")
    val extension: String,

    @SerializedName("Type")
    val type: Int

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(path)
        out.writeString(imageId)
        out.writeString(fileName)
        out.writeString(extension)
        out.writeInt(type)
    }

    class Creator: Parcelable.Creator<PackageGroupImage> {
        /**
         * Kotlin evaluates arguments left to right, so these reads follow the write order; each !!
         * throws if a string was written as null.
         */
        override fun createFromParcel(source: Parcel): PackageGroupImage {
            return PackageGroupImage(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt()
            )
        }

        override fun newArray(size: Int): Array<PackageGroupImage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageGroupImage> = Creator()
    }
}
