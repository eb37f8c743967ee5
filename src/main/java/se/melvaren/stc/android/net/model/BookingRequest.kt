/*
 * Defines a booking request that Android can pass between components by flattening it into a
 * Parcel and rebuilding it from one. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in exactly that order. Each nullable Boolean or Int is stored
 * as a presence flag followed by its value, so null survives the round trip. The CREATOR companion
 * is the entry point Android uses to turn a Parcel back into an instance.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

data class BookingRequest(
        var ActorType: String,
        var Email: String,
        var FirstName: String?,
        var LastName: String?,
        var MAIsEnabled: Boolean?,
        var Comment: String?,
        var PinCode: String?,
        var PlateNo: String?,
        var Phone: String?,
        var Company: String?,
        var LocationValidationDisabled: Boolean?,
        var MaxUsageTimes: Int?,
        var NoOfDeliveries: Int?,
        var UnloadingTimeInMins: Int?
) : Parcelable {
        /**
         * The reads must stay in the same order and use the same encoding as writeToParcel, so
         * adding or moving a field means changing both places. ActorType and Email use !!, so a
         * null string here throws NullPointerException.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() },
                parcel.readInt().let { if (it == 0) null else parcel.readInt() }
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(ActorType)
                parcel.writeString(Email)
                parcel.writeString(FirstName)
                parcel.writeString(LastName)
                // A nullable Boolean is written as a flag and then a value: null gives [0], true
                // gives [1,1] and false gives [1,0].
                when (MAIsEnabled) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(if (MAIsEnabled!!) 1 else 0)
                        }
                }
                parcel.writeString(Comment)
                parcel.writeString(PinCode)
                parcel.writeString(PlateNo)
                parcel.writeString(Phone)
                parcel.writeString(Company)
                when(LocationValidationDisabled) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(if (LocationValidationDisabled!!) 1 else 0)
                        }
                }
                // A nullable Int is written as [1, value], so 5 gives [1,5]. Null writes only [0],
                // and a real 0 writes [1,0], which keeps it distinct from null.
                when(MaxUsageTimes) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(MaxUsageTimes!!)
                        }
                }
                when(NoOfDeliveries) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(NoOfDeliveries!!)
                        }
                }
                when(UnloadingTimeInMins) {
                        null -> parcel.writeInt(0)
                        else -> {
                                parcel.writeInt(1)
                                parcel.writeInt(UnloadingTimeInMins!!)
                        }
                }
        }

        /**
         * Returns 0 because no file descriptors or other special objects are written.
         */
        override fun describeContents(): Int {
                return 0
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks
         * up to rebuild BookingRequest instances.
         */
        companion object CREATOR : Parcelable.Creator<BookingRequest> {
                override fun createFromParcel(parcel: Parcel): BookingRequest {
                        return BookingRequest(parcel)
                }

                override fun newArray(size: Int): Array<BookingRequest?> {
                        return arrayOfNulls(size)
                }
        }
}
