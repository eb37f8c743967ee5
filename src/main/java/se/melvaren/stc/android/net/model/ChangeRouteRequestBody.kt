/*
 * Gson serializes this route-change payload, and each property is written under its SerializedName
 * key.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

class ChangeRouteRequestBody(
    @SerializedName("BLCContainerID") val containerId: String,
    @SerializedName("DriverUserID") val driverId: String,
    @SerializedName("VehicleID") val vehicleId: String,
    @SerializedName("RouteDate") val routeDate: String
)
