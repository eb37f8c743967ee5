/*
 * Holds one waiting-area notification parsed from JSON by Gson, where the SerializedName keys map
 * the payload's field names onto these properties, and lets it pass between Android components as
 * a Parcelable. writeToParcel flattens the fields in constructor order, and the nested Creator
 * rebuilds the object by reading them back in that same order, so the two methods share one
 * layout. Nullable numbers, booleans and the image list carry a leading 0/1 presence flag, while
 * strings and dates rely on the parcel's own null handling.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDateTime

/**
 * createFromParcel passes values in this parameter order, so reordering these parameters shifts
 * every field read back from a parcel.
 */
data class WANotification(
        @SerializedName("WANotificationID") var waNotificationId: String?,
        @SerializedName("WaitingAreaID") var waitingAreaId: String?,
        @SerializedName("WaitingAreaName") var waitingAreaName: String?,
        @SerializedName("RecipientUserGroupID") var recipientUserGroupId: String?,
        @SerializedName("RecipientUserID") var recipientUserId: String?,
        @SerializedName("SupplierId") var supplierId: String?,
        @SerializedName("SupplierName") var supplierName: String?,
        @SerializedName("LastMessage") var lastMessage: String?,
        @SerializedName("WANotificationImages") var waNotificationImages: List<PackageGroupImage>?,
        @SerializedName("DestinationContainer") var destinationContainer: String?,
        @SerializedName("PlateNo") var plateNo: String?,
        @SerializedName("EstimatedArrival") var estimatedarrival: LocalDateTime?,
        @SerializedName("ActualArrival") var actualArrival: LocalDateTime?,
        @SerializedName("RelatedActorID") var relatedActorId: String?,
        @SerializedName("Status") var status: Int?,
        @SerializedName("Instructions") val instructions: String?,
        @SerializedName("UnloadingAreaID") var unloadingAreaId: String?,
        @SerializedName("IsExpress") var isExpress: Boolean?,
        @SerializedName("UnloadingAreaName") var unloadingAreaName: String?,
        @SerializedName("CreatedByUserID") var createdByUserId: String?,
        @SerializedName("Created") var created: LocalDateTime?,
        @SerializedName("ChannelId") var channelId: String?,
        @SerializedName("ReferenceCode") var ReferenceCode: String?,
        @SerializedName("UnReadCount") var unReadCount: Int?
) : Parcelable {

    // Inserting, removing or reordering a write here without the matching change in
    // createFromParcel makes every later read take the wrong value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(waNotificationId)
        parcel.writeString(waitingAreaId)
        parcel.writeString(waitingAreaName)
        parcel.writeString(recipientUserGroupId)
        parcel.writeString(recipientUserId)
        parcel.writeString(supplierId)
        parcel.writeString(supplierName)
        parcel.writeString(lastMessage)
        // The list is written as a presence flag, then its size, then each PackageGroupImage in
        // turn. A null list writes only 0, so it reads back as null rather than as an empty list.
        if (waNotificationImages == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(waNotificationImages!!.size)
            waNotificationImages!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(destinationContainer)
        parcel.writeString(plateNo)
        // Joda LocalDateTime goes through Java serialization, which also records null, so no
        // presence flag is needed.
        parcel.writeSerializable(estimatedarrival)
        parcel.writeSerializable(actualArrival)
        parcel.writeString(relatedActorId)
        // For example, status 5 writes 1 then 5, while null writes just 0 and the reader skips the
        // second readInt.
        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(status!!)
        }
        parcel.writeString(instructions)
        parcel.writeString(unloadingAreaId)
        if (isExpress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A Boolean becomes a flag plus 1 or 0. For example, false writes 1 then 0 and reads
            // back as false through readInt() != 0.
            parcel.writeInt(if (isExpress!!) 1 else 0)
        }
        parcel.writeString(unloadingAreaName)
        parcel.writeString(createdByUserId)
        parcel.writeSerializable(created)
        parcel.writeString(channelId)
        parcel.writeString(ReferenceCode)
        if (unReadCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(unReadCount!!)
        }
    }

    // 0 means the flattened form carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<WANotification> {
        override fun createFromParcel(parcel: Parcel): WANotification {
            // Kotlin evaluates arguments left to right, so the reads run in the same order as the
            // writes in writeToParcel. For the list, a size of 0 gives the range 0..-1, which is
            // empty, so an empty list comes back without reading any image.
            return WANotification(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else arrayListOf<PackageGroupImage>().apply {
                        (0..parcel.readInt() - 1).forEach { _ ->
                            add(
                                    PackageGroupImage.CREATOR.createFromParcel(parcel))
                        }
                    },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readSerializable() as LocalDateTime?,
                    parcel.readSerializable() as LocalDateTime?,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readSerializable() as LocalDateTime?,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        /**
         * Every slot of the returned array starts as null.
         */
        override fun newArray(size: Int): Array<WANotification?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WANotification> = Creator()
    }
}
