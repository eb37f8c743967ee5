/*
 * Holds a schedule and its parts as Gson maps them, and makes them Parcelable. writeToParcel
 * writes the id, the description, a count and then each ScheduleDefinition. createFromParcel reads
 * that same sequence back.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Schedule model class.
 */
data class Schedule(
        @SerializedName("ScheduleID") val scheduleId: String,
        @SerializedName("Description") val description: String,
        @SerializedName("ScheduleParts") val scheduleDefinitions: MutableList<ScheduleDefinition>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(scheduleId)
        parcel.writeString(description)
        // The size prefix tells createFromParcel how many ScheduleDefinition records to read. An
        // empty list writes only 0.
        parcel.writeInt(scheduleDefinitions.size)
        scheduleDefinitions.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Schedule> {

        override fun createFromParcel(parcel: Parcel): Schedule {
            // Both strings are asserted non-null with !!, matching the non-null properties.
            val scheduleId = parcel.readString()!!
            val description = parcel.readString()!!
            val scheduleDefinitions = mutableListOf<ScheduleDefinition>()
            repeat(parcel.readInt()) {
                scheduleDefinitions.add(ScheduleDefinition.CREATOR.createFromParcel(parcel))
            }
            return Schedule(scheduleId, description, scheduleDefinitions)
        }

        override fun newArray(size: Int): Array<Schedule?> = arrayOfNulls(size)
    }
}
