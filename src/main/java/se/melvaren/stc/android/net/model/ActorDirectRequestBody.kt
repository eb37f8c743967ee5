/*
 * Holds the fields of an actor request that Gson turns into a JSON object, with each property
 * written under the key named in its SerializedName annotation.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

/**
 * Six properties have no default, so callers must pass MaxUsageTimes, NoOfDeliveries,
 * UnloadingTimeInMins, AccessSets, PackageGroups and IsLocked, even if only as null. The rest fall
 * back to empty strings, true flags or a zero Status, and Gson by default leaves null properties
 * out of the JSON.
 */
data class ActorDirectRequestBody(
    @SerializedName("ActorType")
    var ActorType: String = "",
    @SerializedName("Email")
    var Email: String? = "",
    @SerializedName("FirstName")
    var FirstName: String? = "",
    @SerializedName("LastName")
    var LastName: String? = "",
    @SerializedName("MAIsEnabled")
    var MAIsEnabled: Boolean? = true,
    @SerializedName("Comment")
    var Comment: String? = "",
    @SerializedName("PinCode")
    var PinCode: String? = "",
    @SerializedName("PlateNo")
    var PlateNo: String? = "",
    @SerializedName("Phone")
    var Phone: String? = "",
    @SerializedName("Company")
    var Company: String? = "",
    @SerializedName("LocationValidationDisabled")
    var LocationValidationDisabled: Boolean? = true,
    @SerializedName("MaxUsageTimes")
    var MaxUsageTimes: Int?,
    @SerializedName("NoOfDeliveries")
    var NoOfDeliveries: Int?,
    @SerializedName("UnloadingTimeInMins")
    var UnloadingTimeInMins: Int?,
    @SerializedName("AccessSets")
    var AccessSets: ArrayList<AccessSets>?,
    @SerializedName("PackageGroups")
    var PackageGroups: List<PackageGroup>?,
    @SerializedName("IsLocked")
    var IsLocked: Boolean?,
    @SerializedName("Status ")
    var Status: Int? = 0
)
