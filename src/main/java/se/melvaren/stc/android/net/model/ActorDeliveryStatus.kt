/*
 * Pairs an actor ID with its status description. Gson maps it from JSON, and the class writes and
 * reads both strings in the same order as a Parcelable.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ActorDeliveryStatus(
    @SerializedName("ActorID")
    val actorID: String,

    @SerializedName("StatusDescription")
    val status: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actorID)
        parcel.writeString(status)
    }

    class Creator : Parcelable.Creator<ActorDeliveryStatus> {

        /**
         * Both constructor parameters are non-null, so a null string read from the parcel throws
         * at the !!.
         */
        override fun createFromParcel(parcel: Parcel): ActorDeliveryStatus {
            return ActorDeliveryStatus(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ActorDeliveryStatus?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActorDeliveryStatus> = Creator()
    }
}
