/*
 * Holds a schedule template with its description and SchedulePart list, read from JSON by Gson and
 * passed between Android components as a Parcelable. The parcel holds the id, the description, the
 * part count, then each part in SchedulePart's own layout, and createFromParcel reads them back in
 * that order.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ScheduleTemplate(@SerializedName("ScheduleTemplateID")
                            val templateId: String,
                            @SerializedName("Description")
                            val description: String,
                            @SerializedName("ScheduleParts")
                            val scheduleParts: List<SchedulePart>) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(templateId)
        dest.writeString(description)
        dest.writeInt(scheduleParts.size)
        scheduleParts.forEach { part -> part.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<ScheduleTemplate> {
        override fun createFromParcel(parcel: Parcel): ScheduleTemplate {
            val id = parcel.readString()!!
            val desc = parcel.readString()!!
            val size = parcel.readInt()
            // The range runs size times, so a count of 0 gives an empty list. Each call reads the
            // next part from the parcel's current position.
            val parts = (1..size).map { SchedulePart.CREATOR.createFromParcel(parcel) }
            return ScheduleTemplate(id, desc, parts)
        }

        override fun newArray(size: Int): Array<out ScheduleTemplate?> {
            return arrayOfNulls(size)
        }
    }
}
