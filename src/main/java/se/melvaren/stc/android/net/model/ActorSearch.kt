/*
 * Models one actor search result read from JSON through Gson's SerializedName keys, and lets it be
 * passed between Android components as a Parcelable. writeToParcel flattens each constructor
 * property into a Parcel in declaration order. Creator.createFromParcel rebuilds the object by
 * reading the same values back in that same order, passing them as positional constructor
 * arguments. Booleans travel as ints, and the two nested lists travel as a count followed by each
 * element's own parcel form. The CREATOR companion field is how the platform finds the Creator
 * when unparceling.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDateTime

/**
 * As a data class, equals, hashCode and copy cover every constructor property, including the var
 * ones. Parameters without defaults must be supplied when it is built directly.
 */
data class ActorSearch
    (
    @SerializedName("ActorID") val actorID: String? = "",
    @SerializedName("ActorType") val actorType: String? = "",
    @SerializedName("StatusDescription") val statusDescription: String? = "",
    @SerializedName("Created") val created: LocalDateTime? = null,
    @SerializedName("MAIsEnabled") val isMAEnabled: Boolean,
    @SerializedName("FirstName") val firstName: String? = "",
    @SerializedName("LastName") val lastName: String? = "",
    @SerializedName("CreatedByUserName") val createdByUserName: String? = "",
    @SerializedName("CreatedByUserID") val createdByUserID: String? = "",
    @SerializedName("UpdatedByUserID") val updatedByUserID: String? = "",
    @SerializedName("UpdatedByUserName") val updatedByUserName: String? = "",
    @SerializedName("Updated") val updated: String? = "",
    @SerializedName("Email") val email: String?,
    @SerializedName("Phone") val phone: String?,
    @SerializedName("Company") val company: String?,
    @SerializedName("PinCode") val pinCode: String,
    @SerializedName("PlateNo") var plateNo: String? = "",
    @SerializedName("BookingReference") val bookingReference: String,
    @SerializedName("UsageTimes") val usageTimes: Int,
    @SerializedName("LocationValidationDisabled") val isLocationValidationDisabled: Boolean,
    @SerializedName("MaxUsageTimes") val maxUsageTimes: Int,
    @SerializedName("TimeSlotInMins") val timeSlotInMins: Int,
    @SerializedName("Comment") val comment: String? = "",
    @SerializedName("IsLocked") val isLocked: Boolean,
    @SerializedName("UnloadingTimeInMins") val unloadingTimeInMins: Int,
    @SerializedName("CustConfirmationSentEmail") var custConfirmationSentEmail: String? = "",
    @SerializedName("CustConfirmationSentSMS") var custConfirmationSentSMS: String? = "",
    @SerializedName("CurrentlyPermittedCheckpoints") val currentlyPermittedCheckpoints: List<String>,
    @SerializedName("IsCurrentlyPermittedAccess") val isCurrentlyPermittedAccess: Boolean,
    @SerializedName("FirstPermittingCheckpointID") val firstPermittingCheckpointID: String? = "",
    @SerializedName("AccessSets") var accessList: List<Access>,
    @SerializedName("PackageGroups") val packageGroups: List<PackageGroup>,
    @SerializedName("PinValidationDisabled") val isPinValidationDisabled: Boolean,
    @SerializedName("LockedByUserID") val lockedByUserID: String? = "",
    @SerializedName("LockedByUserName") val lockedByUserName: String? = "",
    @SerializedName("IsExpress") val isExpress: Boolean,
    @SerializedName("OpenCommentDisabled") val isOpenCommentDisabled: Boolean,
    @SerializedName("NoOfDeliveries") val noOfDeliveries: Int,
    @SerializedName("Status") val status: Int

    ) : Parcelable {

    // The write order here is the wire format. Adding, removing or reordering a property needs the
    // identical change in createFromParcel, or every later read picks up the wrong value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actorID)
        parcel.writeString(actorType)
        parcel.writeString(statusDescription)
        // Written with Java serialization, so a null date is read back as null, which the reader's
        // LocalDateTime? cast accepts.
        parcel.writeSerializable(created)
        // True is written as 1 and false as 0. The reader turns any nonzero int back into true, so
        // isLocked = true gives 1, and 1 != 0 gives true.
        parcel.writeInt(if (isMAEnabled) 1 else 0)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(createdByUserName)
        parcel.writeString(createdByUserID)
        parcel.writeString(updatedByUserID)
        parcel.writeString(updatedByUserName)
        parcel.writeString(updated)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(company)
        parcel.writeString(pinCode)
        parcel.writeString(plateNo)
        parcel.writeString(bookingReference)
        parcel.writeInt(usageTimes)
        parcel.writeInt(if (isLocationValidationDisabled) 1 else 0)
        parcel.writeInt(maxUsageTimes)
        parcel.writeInt(timeSlotInMins)
        parcel.writeString(comment)
        parcel.writeInt(if (isLocked) 1 else 0)
        parcel.writeInt(unloadingTimeInMins)
        parcel.writeString(custConfirmationSentEmail)
        parcel.writeString(custConfirmationSentSMS)
        // The reader restores this with createStringArrayList, so the rebuilt object always holds
        // an ArrayList here.
        parcel.writeStringList(currentlyPermittedCheckpoints)
        parcel.writeInt(if (isCurrentlyPermittedAccess) 1 else 0)
        parcel.writeString(firstPermittingCheckpointID)
        // The count goes first so the reader knows how many Access records follow. Each element
        // writes itself into the same parcel, so two entries produce 2 followed by two records.
        parcel.apply {
            writeInt(accessList.size)
            accessList.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        // Package groups use the same count-then-records layout. They come after all Access
        // records, so the reader must consume those first.
        parcel.apply {
            writeInt(packageGroups.size)
            packageGroups.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeInt(if (isPinValidationDisabled) 1 else 0)
        parcel.writeString(lockedByUserID)
        parcel.writeString(lockedByUserName)
        parcel.writeInt(if (isExpress) 1 else 0)
        parcel.writeInt(if (isOpenCommentDisabled) 1 else 0)
        parcel.writeInt(noOfDeliveries)
        parcel.writeInt(status)
    }

    // Returning 0 declares that the flattened form carries no special objects such as file
    // descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // A Parcel has no field names, so reads succeed only by following writeToParcel's exact
    // sequence.
    class Creator : Parcelable.Creator<ActorSearch> {
        /**
         * The !! on pinCode, bookingReference and the checkpoint list matches the non-null types
         * of those properties, whose values were written from non-null fields.
         */
        override fun createFromParcel(parcel: Parcel): ActorSearch {
            return ActorSearch(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readSerializable() as LocalDateTime?,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList()!!,
                parcel.readInt() != 0,
                parcel.readString(),
                ArrayList<Access>().apply {
                    // This reads the count written before the Access records. A count of 0 skips
                    // the loop and yields an empty list. Each iteration consumes one whole record,
                    // which leaves the parcel positioned at the package group count.
                    val size: Int = parcel.readInt()
                    for (i in 0 until size) {
                        add(
                            Access.CREATOR.createFromParcel(parcel)
                        )
                    }
                },
                ArrayList<PackageGroup>().apply {
                    // This mirrors the Access loop for the package groups that follow. Once it
                    // finishes, the next read is the pin validation flag.
                    val size: Int = parcel.readInt()
                    for (i in 0 until size) {
                        add(
                            PackageGroup.CREATOR.createFromParcel(parcel)
                        )
                    }
                },
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt())
        }

        /**
         * Used when the platform needs an array of this type. Slots stay null until filled.
         */
        override fun newArray(size: Int): Array<ActorSearch?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActorSearch> = Creator()
    }

}
