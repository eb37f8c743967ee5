/*
 * Holds a set of access fields that Gson maps from JSON keys. Every property is nullable and
 * mutable, RequestedResources is a list of strings, and the class is not Parcelable.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class AccessSets(
    @SerializedName("Schedules")
    var Schedules: ArrayList<Schedules>?,

    @SerializedName("DestinationContainerID")
    var DestinationContainerID: String?,

    @SerializedName("UnloadingAreaID")
    var UnloadingAreaID: String?,

    @SerializedName("RecipientName")
    var RecipientName: String?,

    @SerializedName("RecipientCompany")
    var RecipientCompany: String?,

    @SerializedName("RecipientPhone")
    var RecipientPhone: String?,

    @SerializedName("RequestedResources")
    var RequestedResources: List<String>?
)
