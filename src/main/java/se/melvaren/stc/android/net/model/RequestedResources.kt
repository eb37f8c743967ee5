/*
 * Pairs a request ID with a resource type, mapped by Gson to the RequestID and ResourceType keys
 * and parcelable for passing between Android components.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class RequestedResources(
    @SerializedName("RequestID") val requestID: String,
    @SerializedName("ResourceType") val resourceType: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(requestID)
        parcel.writeString(resourceType)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RequestedResources> =
            object : Parcelable.Creator<RequestedResources> {
                // Reads requestID before resourceType, the order writeToParcel uses. Both are
                // non-null, so the assertions match what was written.
                override fun createFromParcel(parcel: Parcel) = RequestedResources(parcel.readString()!!, parcel.readString()!!)
                override fun newArray(size: Int): Array<RequestedResources?> = arrayOfNulls(size)
            }
    }
}
