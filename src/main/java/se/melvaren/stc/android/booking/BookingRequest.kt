/*
 * Gson-serialized request body holding a ValidFrom/ValidTo window, optional actor-type and
 * destination-container filters, and a required list of optional items to include.
 */
package se.melvaren.stc.android.booking

import com.google.gson.annotations.SerializedName

data class BookingRequest(
        @SerializedName("ValidFrom")
        val ValidFrom: String,
        @SerializedName("ValidTo")
        val ValidTo: String,
        @SerializedName("ActorTypeFilter")
        val ActorTypeFilter: List<String>?,
        @SerializedName("DestinationContainerFilter")
        val DestinationContainerFilter: List<String>?,
        @SerializedName("IncludeOptionalItems")
        val IncludeOptionalItems: List<String>)
