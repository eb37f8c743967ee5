/*
 * Holds one access record parsed from JSON through Gson's SerializedName keys and passes it
 * between Android components as a Parcelable. writeToParcel writes the fields in declaration
 * order, and the Parcel constructor reads them back in exactly that order, so the two must be
 * changed together. Each list is written as a count followed by each element's own parcel form,
 * and the nullable scheduleTemplates list also gets a leading 0/1 presence flag.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * latitude and longitude have no SerializedName, so Gson matches them to JSON keys named after the
 * properties.
 */
data class Access(
    @SerializedName("CheckPointID")
    val checkPointID: String,

    @SerializedName("UnloadingAreaID")
    var unloadingAreaID: String?,

    @SerializedName("DestinationContainerID")
    val destinationContainerId: String?,

    @SerializedName("Schedules")
    val schedules: List<Schedule>,

    @SerializedName("ScheduleTemplates")
    val scheduleTemplates: List<ScheduleTemplate>?,

    @SerializedName("AccessSetID")
    val accessSetID: String?,

    @SerializedName("Checkpoint")
    val checkpoint: String,

    @SerializedName("UnloadingArea")
    val unloadingArea: String?,

    @SerializedName("RecipientName")
    val recipientName: String?,

    @SerializedName("RecipientCompany")
    val recipientCompany: String?,

    @SerializedName("RecipientPhone")
    val recipientPhone: String?,

    @SerializedName("RequestedResources")
    val requestedResources: List<RequestedResources>,

    @SerializedName("GeoLocation")
    val geoLocation: String?,

    var latitude: Double = 0.0,

    var longitude: Double = 0.0

) : Parcelable {
    /**
     * The two !! reads rely on checkPointID and checkpoint having been written from non-null
     * properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        (0 until parcel.readInt()).map { Schedule.CREATOR.createFromParcel(parcel) },
        if (parcel.readInt() == 0) null else (0 until parcel.readInt()).map { ScheduleTemplate.CREATOR.createFromParcel(parcel) },
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        (0 until parcel.readInt()).map { RequestedResources.CREATOR.createFromParcel(parcel) },
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(checkPointID)
        parcel.writeString(unloadingAreaID)
        parcel.writeString(destinationContainerId)
        parcel.writeInt(schedules.size)
        schedules.forEach { it.writeToParcel(parcel, flags) }
        // The flag comes before the size so an empty list (1, 0) stays distinct from null (0).
        if (scheduleTemplates == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(scheduleTemplates.size)
            scheduleTemplates.forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeString(accessSetID)
        parcel.writeString(checkpoint)
        parcel.writeString(unloadingArea)
        parcel.writeString(recipientName)
        parcel.writeString(recipientCompany)
        parcel.writeString(recipientPhone)
        parcel.writeInt(requestedResources.size)
        requestedResources.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(geoLocation)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android's Parcelable machinery finds it as the static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<Access> {
        override fun createFromParcel(parcel: Parcel): Access {
            return Access(parcel)
        }

        override fun newArray(size: Int): Array<Access?> {
            return arrayOfNulls(size)
        }
    }

}
