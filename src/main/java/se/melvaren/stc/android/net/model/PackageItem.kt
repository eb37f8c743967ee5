/*
 * Describes one package item exchanged as JSON through Gson, with dimensions and weight as doubles
 * and the text fields nullable. The type property maps to the PackageType key. The properties are
 * mutable, so a Parcel captures their values at the moment writeToParcel runs.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PackageItem(
    @SerializedName("PackageItemID") var packageItemID: String,
    @SerializedName("Height") var height: Double,
    @SerializedName("Width") var width: Double,
    @SerializedName("Length") var length: Double,
    @SerializedName("Weight") var weight: Double,
    @SerializedName("Description") var description: String?,
    @SerializedName("TrackingReference") var trackingReference: String?,
    @SerializedName("PackageType") var type: String?,
    @SerializedName("CustomReference") var customReference: String?,
    @SerializedName("StatusDescription") var statusDescription: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the id, then height, width, length and weight, then the five nullable strings. A
     * Parcel stores no field names, so createFromParcel must read in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageItemID)
        parcel.writeDouble(height)
        parcel.writeDouble(width)
        parcel.writeDouble(length)
        parcel.writeDouble(weight)
        parcel.writeString(description)
        parcel.writeString(trackingReference)
        parcel.writeString(type)
        parcel.writeString(customReference)
        parcel.writeString(statusDescription)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageItem> = object : Parcelable.Creator<PackageItem> {
            // Only packageItemID is asserted non-null. The other strings may come back as null,
            // which matches their nullable types.
            override fun createFromParcel(parcel: Parcel) = PackageItem(
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())

            override fun newArray(size: Int): Array<PackageItem?> = arrayOfNulls(size)
        }
    }
}
