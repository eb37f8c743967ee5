/*
 * Describes one part of a schedule: its direction, an optional validity window, a week range, flex
 * values and two flags. It implements Parcelable by writing each field in constructor order.
 * createFromParcel reads them back positionally into the constructor, so write order and parameter
 * order must stay aligned.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Model class representing a ScheduleDefinition.
 */
data class ScheduleDefinition(
        @SerializedName("SchedulePartID") val schedulePartId: String,
        @SerializedName("Direction") val direction: String,
        @SerializedName("ValidFrom") val validFrom: DateTime?,
        @SerializedName("ValidTo") val validTo: DateTime?,
        @SerializedName("WeekStart") val weekStart: Int,
        @SerializedName("WeekStop") val weekStop: Int,
        @SerializedName("IsSimpleSchedule") val isSimpleSchedule: Boolean,
        @SerializedName("PreFlex") val preFlex: Int,
        @SerializedName("PostFlex") val postFlex: Int,
        @SerializedName("StopFlex") val stopFlex: Int,
        @SerializedName("IsCurrentlyPermittingAccess") val isCurrentlyPermittingAccess: Boolean
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(schedulePartId)
        parcel.writeString(direction)
        // Nullable dates go through writeSerializable, which also records null. readSerializable
        // then returns null, and the DateTime? cast accepts it.
        parcel.writeSerializable(validFrom)
        parcel.writeSerializable(validTo)
        parcel.writeInt(weekStart)
        parcel.writeInt(weekStop)
        // Booleans are stored as 1 or 0 and read back with != 0, so any nonzero int reads as true.
        parcel.writeInt(if (isSimpleSchedule) 1 else 0)
        parcel.writeInt(preFlex)
        parcel.writeInt(postFlex)
        parcel.writeInt(stopFlex)
        parcel.writeInt(if (isCurrentlyPermittingAccess) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR:Parcelable.Creator<ScheduleDefinition> {
        override fun createFromParcel(parcel: Parcel): ScheduleDefinition {
            // Arguments are read in constructor parameter order, which matches the write order.
            // Swapping two same-typed parameters, such as preFlex and postFlex, would still
            // compile but would silently exchange their values.
            return ScheduleDefinition(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readSerializable() as DateTime?,
                    parcel.readSerializable() as DateTime?,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ScheduleDefinition?> = arrayOfNulls(size)
    }
}
