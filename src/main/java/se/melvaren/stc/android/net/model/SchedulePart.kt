/*
 * Holds one part of a schedule template, filled by Gson from the JSON keys in the annotations, and
 * lets it cross Android component boundaries as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order: a string, two ints, then the two
 * booleans written as ints.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The JSON key WeekStop fills weekEnd.
 */
data class SchedulePart(@SerializedName("SchedulePartTemplateID")
                        val partTemplateId: String,
                        @SerializedName("WeekStart")
                        val weekStart: Int,
                        @SerializedName("WeekStop")
                        val weekEnd: Int,
                        @SerializedName("IsSimpleSchedule")
                        val isSimpleSchedule: Boolean,
                        @SerializedName("IsCurrentlyPermittingAccess")
                        val isCurrentlyPermittingAccess: Boolean) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(partTemplateId)
        dest.writeInt(weekStart)
        dest.writeInt(weekEnd)
        // Booleans are written as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (isSimpleSchedule) 1 else 0)
        dest.writeInt(if (isCurrentlyPermittingAccess) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<SchedulePart> {
        override fun createFromParcel(parcel: Parcel): SchedulePart {
            // readString returns a nullable String, and the !! turns a null into a
            // NullPointerException.
            val partTemplateId = parcel.readString()!!
            val weekStart = parcel.readInt()
            val weekEnd = parcel.readInt()
            val isSimpleSchedule = parcel.readInt() != 0
            val isCurrentlyPermittingAccess = parcel.readInt() != 0
            return SchedulePart(partTemplateId, weekStart, weekEnd, isSimpleSchedule, isCurrentlyPermittingAccess)
        }

        override fun newArray(size: Int): Array<SchedulePart?> {
            return arrayOfNulls(size)
        }
    }
}
