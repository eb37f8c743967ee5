/*
 * Actor carries one actor's record as Gson fills it from JSON, using the SerializedName keys, and
 * is Parcelable so it can be passed between Android components. writeToParcel writes every field
 * in a fixed order and CREATOR.createFromParcel reads them back in exactly that order, so the two
 * methods must be changed together. Booleans travel as 0/1 ints and DateTime values as
 * Serializable. Nested Access and PackageGroup lists travel as a count followed by each element's
 * own parcel form.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * plateNo is the one var among the constructor properties, so it can be changed after
 * construction. The others are fixed once Gson or createFromParcel builds the object.
 */
data class Actor(
        @SerializedName("ActorID") val actorID: String,
        @SerializedName("ActorType") val actorType: String,
        @SerializedName("MAIsEnabled") val isMAEnabled: Boolean,
        @SerializedName("PinValidationDisabled") val isPinValidationDisabled: Boolean,
        @SerializedName("OpenCommentDisabled") val isOpenCommentDisabled: Boolean,
        @SerializedName("FirstName") val firstName: String?,
        @SerializedName("LastName") val lastName: String?,
        @SerializedName("Email") val email: String?,
        @SerializedName("Phone") val phone: String?,
        @SerializedName("Company") val company: String?,
        @SerializedName("PinCode") val pinCode: String,
        @SerializedName("PlateNo") var plateNo: String?,
        @SerializedName("MAValidationCode") val maValidationCode: Int,
        @SerializedName("BookingReference") val bookingReference: String,
        @SerializedName("MAValidated") val maValidated: DateTime?,
        @SerializedName("UsageTimes") val usageTimes: Int,
        @SerializedName("LocationValidationDisabled") val isLocationValidationDisabled: Boolean,
        @SerializedName("MaxUsageTimes") val maxUsageTimes: Int,
        @SerializedName("TimeSlotInMins") val timeSlotInMins: Int,
        @SerializedName("Comment") val comment: String?,
        @SerializedName("UnloadingTimeInMins") val unloadingTimeInMins: Int,
        @SerializedName("CustConfirmationSentEmail") val custConfirmationSentEmail: DateTime?,
        @SerializedName("CustConfirmationSentSMS") val custConfirmationSentSMS: DateTime?,
        @SerializedName("CurrentlyPermittedCheckpoints") val currentlyPermittedCheckpoints: List<String>?,
        @SerializedName("IsCurrentlyPermittedAccess") val isCurrentlyPermittedAccess: Boolean,
        @SerializedName("FirstPermittingCheckpointID") val firstPermittingCheckpointID: String?,
        @SerializedName("AccessSets") val accessList: List<Access>,
        @SerializedName("PackageGroups") val packageGroups: List<PackageGroup>,
        @SerializedName("Status") val status: Int) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Actor> {
        override fun createFromParcel(parcel: Parcel): Actor {
            // The !! throws if null comes back for a non-null property. This can only happen when
            // the read order has drifted from the write order, since writeToParcel writes non-null
            // values for these fields.
            val actorID = parcel.readString()!!
            val actorType = parcel.readString()!!
            // A boolean is read back as true for any non-zero int, matching the 1 or 0 that
            // writeToParcel writes.
            val isMAEnabled = parcel.readInt() != 0
            val isPinValidationDisabled = parcel.readInt() != 0
            val isOpenCommentDisabled = parcel.readInt() != 0
            val firstName = parcel.readString()
            val lastName = parcel.readString()
            val email = parcel.readString()
            val phone = parcel.readString()
            val company = parcel.readString()
            val pinCode = parcel.readString()!!
            val plateNo = parcel.readString()
            val maValidationCode = parcel.readInt()
            val bookingReference = parcel.readString()!!
            // When writeToParcel stored a null DateTime, readSerializable returns null, and the
            // nullable cast accepts it.
            val maValidated = parcel.readSerializable() as DateTime?
            val usageTimes = parcel.readInt()
            val isLocationValidationDisabled = parcel.readInt() != 0
            val maxUsageTimes = parcel.readInt()
            val timeSlotInMins = parcel.readInt()
            val comment = parcel.readString()
            val unloadingTimeInMins = parcel.readInt()
            val custConfirmationSentEmail = parcel.readSerializable() as DateTime?
            val custConfirmationSentSMS = parcel.readSerializable() as DateTime?
            val currentlyPermittedCheckpoints = parcel.createStringArrayList()
            val isCurrentlyPermittedAccess = parcel.readInt() != 0
            val firstPermittingCheckpointID = parcel.readString()
            // The count tells how many Access records follow. For example, a count of 2 makes the
            // loop read two Access records, each consuming its own fields. The next int read is
            // then the PackageGroup count.
            var count = parcel.readInt()
            val accessList = ArrayList<Access>(count)
            for (i in 0 until count) {
                accessList.add(Access.CREATOR.createFromParcel(parcel))
            }
            // The same count variable is reused for package groups, read only after every Access
            // record has been consumed.
            count = parcel.readInt()
            val packageGroups = ArrayList<PackageGroup>(count)
            for (i in 0 until count) {
                packageGroups.add(PackageGroup.CREATOR.createFromParcel(parcel))
            }
            // Status was written after both nested lists, so it must be read last.
            val status = parcel.readInt();
            return Actor(actorID, actorType, isMAEnabled, isPinValidationDisabled, isOpenCommentDisabled,
                    firstName, lastName, email, phone, company, pinCode, plateNo, maValidationCode,
                    bookingReference, maValidated, usageTimes, isLocationValidationDisabled, maxUsageTimes,
                    timeSlotInMins, comment, unloadingTimeInMins, custConfirmationSentEmail, custConfirmationSentSMS,
                    currentlyPermittedCheckpoints, isCurrentlyPermittedAccess, firstPermittingCheckpointID, accessList,
                    packageGroups, status)
        }

        /**
         * Supplies the typed array the Parcelable framework asks for when unparcelling arrays of
         * Actor.
         */
        override fun newArray(size: Int): Array<Actor?> {
            return arrayOfNulls(size)
        }
    }

    // Returns 0 because none of the written fields is a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // Field order here is the wire format that createFromParcel depends on. Adding, removing or
    // reordering a write needs the same change on the read side.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actorID)
        parcel.writeString(actorType)
        parcel.writeInt(if (isMAEnabled) 1 else 0)
        parcel.writeInt(if (isPinValidationDisabled) 1 else 0)
        parcel.writeInt(if (isOpenCommentDisabled) 1 else 0)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(company)
        parcel.writeString(pinCode)
        parcel.writeString(plateNo)
        parcel.writeInt(maValidationCode)
        parcel.writeString(bookingReference)
        parcel.writeSerializable(maValidated)
        parcel.writeInt(usageTimes)
        parcel.writeInt(if (isLocationValidationDisabled) 1 else 0)
        parcel.writeInt(maxUsageTimes)
        parcel.writeInt(timeSlotInMins)
        parcel.writeString(comment)
        parcel.writeInt(unloadingTimeInMins)
        parcel.writeSerializable(custConfirmationSentEmail)
        parcel.writeSerializable(custConfirmationSentSMS)
        parcel.writeStringList(currentlyPermittedCheckpoints)
        parcel.writeInt(if (isCurrentlyPermittedAccess) 1 else 0)
        parcel.writeString(firstPermittingCheckpointID)
        // The size is written before the elements so the reader knows how many records to read and
        // can presize its ArrayList. An empty list writes only 0.
        parcel.writeInt(accessList.count())
        accessList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(packageGroups.count())
        packageGroups.forEach { it.writeToParcel(parcel, flags) }
        // Status is written after both nested lists, which is the position createFromParcel
        // expects.
        parcel.writeInt(status);
    }

}
