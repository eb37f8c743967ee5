/*
 * Holds the details of a package group image, sent as JSON through Gson under the capitalized keys
 * and passed between Android components as a Parcel. Only type is required and the other strings
 * default to empty. packageGroupId has no SerializedName, so Gson uses its property name as the
 * key.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PackageGroupImageRequest(
    @SerializedName("Type") val type: String,
    @SerializedName("Extension") val extension: String = "",
    @SerializedName("FileName") val fileName: String = "",
    @SerializedName("FolderPath") val folderPath: String = "",
    val packageGroupId: String = ""
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(extension)
        parcel.writeString(fileName)
        parcel.writeString(folderPath)
        parcel.writeString(packageGroupId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageGroupImageRequest> =
            object : Parcelable.Creator<PackageGroupImageRequest> {
                // Reads the five strings back in the order writeToParcel wrote them. Every
                // property is a non-null String, so the non-null assertions match what was
                // written.
                override fun createFromParcel(parcel: Parcel) = PackageGroupImageRequest(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
                override fun newArray(size: Int): Array<PackageGroupImageRequest?> = arrayOfNulls(size)
            }
    }
}
