/*
 * Holds one notification record that Gson fills from the JSON keys named in the annotations and
 * that Android can pass between components as a Parcelable. The parcel constructor reads values in
 * exactly the order writeToParcel writes them, so the two must always change together. Nested
 * package groups, actors and delivery confirmations are written and read through their own
 * writeToParcel and CREATOR. Each nullable collection is written with a presence marker before its
 * size.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDateTime

data class Notification (
    @SerializedName("BLCNotificationID")
    var notificationId: String,

    @SerializedName("DestinationContainerID")
    var destinationContainerId: String?,

    @SerializedName("DestinationContainer")
    var destinationContainerName: String?,

    @SerializedName("PlateNo")
    var plateNo: String?,

    @SerializedName("EstimatedArrival")
    var estimatedArrival: LocalDateTime?,

    @SerializedName("ActualArrival")
    var actualArrival: LocalDateTime?,

    @SerializedName("RelatedActorID")
    var relatedActorId: String?,

    @SerializedName("IsExpress")
    var isExpress: Boolean,

    @SerializedName("PackageGroups")
    var packageGroups: List<PackageGroup>,

    @SerializedName("RequestedResources")
    var requestedResources: Set<String>?,

    @SerializedName("StatusDescription")
    var statusDescription: String?,

    @SerializedName("Actors")
    var actors: List<Actor>,

    @SerializedName("IsStockOrder")
    var isStockOrder: Boolean,

    @SerializedName("DeletedStatus")
    var deletedStatus: Int,

    @SerializedName("Instructions")
    var instructions: String?,

    @SerializedName("ActorDeliveryConfirmation")
    val deliveryConfirmations: List<ActorDeliveryConfirmation>?,

    @SerializedName("PinCode")
    var pinCode: String?
) : Parcelable {

    /**
     * Each read takes the next value from the parcel, so the argument order is the format itself;
     * a field read out of place shifts every later value. The notificationId read uses !! because
     * that property can never be null when written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readSerializable() as LocalDateTime?,
        parcel.readSerializable() as LocalDateTime?,
        parcel.readString(),
        parcel.readInt() != 0,
        ArrayList<PackageGroup>().apply<ArrayList<PackageGroup>> {
            // A size is read first, then that many groups, so a written size of 2 is followed by
            // two PackageGroup entries.
            repeat(parcel.readInt()) {
                add(PackageGroup.CREATOR.createFromParcel(parcel))
            }
        },
        when(parcel.readInt()) { // Reading a nullable value
            // A marker of 0 means the set was null; any other marker is followed by a size and
            // that many strings. LinkedHashSet keeps the strings in their written order.
            0 -> null
            else -> LinkedHashSet<String>().apply {
                repeat(parcel.readInt()) { add(parcel.readString()!!) }
            }
        },
        parcel.readString(),
        ArrayList<Actor>().apply<ArrayList<Actor>> {
            repeat(parcel.readInt()) {
                add(Actor.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readString(),
        when(parcel.readInt()) { // Reading a nullable value
            // Same layout as the resources set, so an empty list (marker 1, size 0) stays distinct
            // from null (marker 0).
            0 -> null
            else -> ArrayList<ActorDeliveryConfirmation>().apply {
                repeat(parcel.readInt()) {
                    add(ActorDeliveryConfirmation.CREATOR.createFromParcel(parcel))
                }
            }
        },
        parcel.readString()
    )

    override fun describeContents() = 0

    /**
     * The booleans are written as 1 or 0 ints because the constructor reads them back with
     * readInt() != 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(notificationId)
            writeString(destinationContainerId)
            writeString(destinationContainerName)
            writeString(plateNo)
            // Both dates go through Java serialization, which the constructor casts back to
            // LocalDateTime.
            writeSerializable(estimatedArrival)
            writeSerializable(actualArrival)
            writeString(relatedActorId)
            writeInt((if (isExpress) 1 else 0))
            writeInt(packageGroups.size)
            packageGroups.forEach { it.writeToParcel(this, flags) }
            when(requestedResources) { // Writing a nullable value
                null -> writeInt(0)
                else -> {
                    writeInt(1)
                    // The !! is needed because requestedResources is a var, so Kotlin cannot
                    // smart-cast it after the null check.
                    writeInt(requestedResources!!.size)
                    requestedResources!!.forEach { writeString(it) }
                }
            }
            writeString(statusDescription)
            writeInt(actors.size)
            actors.forEach { it.writeToParcel(this, flags) }
            writeInt(if (isStockOrder) 1 else 0)
            writeInt(deletedStatus)
            writeString(instructions)
            when(deliveryConfirmations) { // Writing a nullable value
                null -> writeInt(0)
                else -> {
                    writeInt(1)
                    writeInt(deliveryConfirmations!!.size)
                    deliveryConfirmations!!.forEach { it.writeToParcel(this, flags) }
                }
            }
            writeString(pinCode)
        }
    }

    /**
     * Android looks up this CREATOR to rebuild Notification objects; newArray returns an array of
     * nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel): Notification {
            return Notification(parcel)
        }

        override fun newArray(size: Int): Array<Notification?> {
            return arrayOfNulls(size)
        }
    }
}
