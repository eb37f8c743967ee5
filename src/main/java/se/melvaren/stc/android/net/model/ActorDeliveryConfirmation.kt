/*
 * Carries one actor's delivery confirmation, which Gson reads from JSON, and passes it between
 * Android components as a Parcelable. writeToParcel and Creator.createFromParcel must agree field
 * by field: both handle the same twelve values in constructor order. Any new field must go in the
 * same position in both. The date list is written with a presence flag and a count, and each
 * DateTime goes through Java serialization.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.joda.time.DateTime

data class ActorDeliveryConfirmation(
    @SerializedName("ActorID")
    val actorId: String,

    @SerializedName("StatusDescription")
    val statusDescription: String?,

    @SerializedName("DeliveredDates")
    val deliveredDates: List<DateTime>?,

    @SerializedName("Photos")
    val photos: List<String>?,

    @SerializedName("Signatures")
    val signatures: List<String>?,

    @SerializedName("Comments")
    val comments: List<String>,

    @SerializedName("Recipients")
    val recipients: List<String>?,

    @SerializedName("PlannedPackageCount")
    val plannedPackageCount: Int,

    @SerializedName("DeliveredPackageCount")
    val deliveredPackageCount: Int,

    @SerializedName("Destination")
    val destination: String?,

    @SerializedName("Accuracy")
    val accuracy: String?,

    @SerializedName("PlannedDeliveryDateString")
    val plannedDeliveryDateString: String?
) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actorId)
        parcel.writeString(statusDescription)
        // Writes 0 for a null list, or else 1, the size, then each date. For example, two dates
        // give 1, 2, date, date, so null and empty stay distinct on reading.
        parcel.let {
            if (deliveredDates == null) {
                it.writeInt(0)
            } else {
                it.writeInt(1)
                it.writeInt(deliveredDates.size)
                for (item in deliveredDates) {
                    parcel.writeSerializable(item)
                }
            }
        }
        // writeStringList records a null list itself, and createStringArrayList returns it as
        // null.
        parcel.writeStringList(photos)
        parcel.writeStringList(signatures)
        parcel.writeStringList(comments)
        parcel.writeStringList(recipients)
        parcel.writeInt(plannedPackageCount)
        parcel.writeInt(deliveredPackageCount)
        parcel.writeString(destination)
        parcel.writeString(accuracy)
        parcel.writeString(plannedDeliveryDateString)
    }

    class Creator : Parcelable.Creator<ActorDeliveryConfirmation> {

        /**
         * readSerializable returns Serializable, so the cast relies on writeToParcel having
         * written only DateTime values.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): ActorDeliveryConfirmation {
            // actorId and comments are non-null in the constructor, so a null read for either
            // throws at its !!.
            return ActorDeliveryConfirmation(
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null
                else ArrayList<Serializable?>().apply {
                    repeat(parcel.readInt()) {
                        add(parcel.readSerializable())
                    }
                } as List<DateTime>,
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ActorDeliveryConfirmation?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActorDeliveryConfirmation> = Creator()
    }
}
