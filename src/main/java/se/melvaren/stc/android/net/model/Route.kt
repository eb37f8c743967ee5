/*
 * Holds a route as Gson maps it from JSON keys, and makes it Parcelable so it can be passed
 * between Android components. writeToParcel writes the fields in a fixed sequence, and
 * createFromParcel reads them back in exactly that sequence. Nested actors and delivery statuses
 * are written by their own writeToParcel. They are rebuilt by their own CREATORs, each list led by
 * its size.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Model class representing a Route.
 */
class Route(
        @SerializedName("BLCRouteID") val blcRouteId: String,
        @SerializedName("Reference") val reference: String,
        @SerializedName("Description") val description: String?,
        @SerializedName("StatusDescription") val statusDescription: String?,
        @SerializedName("BLCContainerID") val blcContainerId: String,
        @SerializedName("DriverUserID") val driverUserId: String,
        @SerializedName("DriverUserFullName") val driverUserFullName: String,
        @SerializedName("VehicleID") val vehicleId: String,
        @SerializedName("VehicleDescription") val vehicleDescription: String,
        @SerializedName("Actors") val actors: MutableList<Actor>,
        @SerializedName("RouteDate") val routeDate: DateTime,
        @SerializedName("ActorDeliveryStatus") val deliveryStatuses: MutableList<ActorDeliveryStatus>?
) : Parcelable {

    /**
     * The write order here must match the read order in createFromParcel field for field. Adding
     * or moving a field in only one of the two shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(blcRouteId)
        parcel.writeString(reference)
        parcel.writeString(description)
        parcel.writeString(statusDescription)
        parcel.writeString(blcContainerId)
        parcel.writeString(driverUserId)
        parcel.writeString(driverUserFullName)
        parcel.writeString(vehicleId)
        parcel.writeString(vehicleDescription)
        // The count tells the reader how many Actor records follow. An empty list writes just 0
        // and no records.
        parcel.writeInt(actors.size)
        actors.forEach {
            it.writeToParcel(parcel, flags)
        }
        // The DateTime goes through Java serialization, and createFromParcel casts it back to
        // DateTime.
        parcel.writeSerializable(routeDate)
        // A presence flag keeps null apart from an empty list. Null writes [0], an empty list
        // writes [1, 0], and two statuses write [1, 2, status, status].
        if (deliveryStatuses == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(deliveryStatuses.size)
            deliveryStatuses.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Route> {

        override fun createFromParcel(parcel: Parcel): Route {
            // Required strings are asserted with !!. A null here means the parcel is out of step
            // with writeToParcel, and it throws NullPointerException.
            val blcRouteId = parcel.readString()!!
            val reference = parcel.readString()!!
            val description = parcel.readString()
            val statusDescription = parcel.readString()
            val blcContainerId = parcel.readString()!!
            val driverUserId = parcel.readString()!!
            val driverUserFullName = parcel.readString()!!
            val vehicleId = parcel.readString()!!
            val vehicleDescription = parcel.readString()!!
            val actors = mutableListOf<Actor>()
            // The count is read first, then that many Actors. Each nested creator must consume
            // exactly the fields its writer wrote.
            repeat(parcel.readInt()) {
                actors.add(Actor.CREATOR.createFromParcel(parcel))
            }
            val routeDate = parcel.readSerializable() as DateTime
            val deliveryStatuses: MutableList<ActorDeliveryStatus>?
            if (parcel.readInt() == 0) {
                deliveryStatuses = null
            } else {
                deliveryStatuses = mutableListOf()
                repeat(parcel.readInt()) {
                    deliveryStatuses.add(ActorDeliveryStatus.CREATOR.createFromParcel(parcel))
                }
            }
            return Route(blcRouteId, reference, description, statusDescription, blcContainerId, driverUserId,
                    driverUserFullName, vehicleId, vehicleDescription, actors, routeDate, deliveryStatuses)
        }

        /**
         * Returns an array of the given size with every slot null.
         */
        override fun newArray(size: Int): Array<Route?> = arrayOfNulls(size)
    }
}
