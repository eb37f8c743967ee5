/*
 * Holds a gate's id, name, distance as both display text and a number, and an active flag, and
 * flattens them into an Android Parcel so the object can be passed between components.
 * writeToParcel and createFromParcel must handle the fields in the same order.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

data class GateLite(val gateID: String, val gateName: String, val distanceText: String, val distance: Double, val isActive: Boolean) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gateID)
        parcel.writeString(gateName)
        parcel.writeString(distanceText)
        parcel.writeDouble(distance)
        // The flag is stored as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (isActive) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GateLite> {
        override fun createFromParcel(parcel: Parcel): GateLite {
            // The reads follow writeToParcel's order exactly, and each !! throws if a string slot
            // holds null.
            return GateLite(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readDouble(),
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<GateLite?> {
            return arrayOfNulls(size)
        }
    }
}
