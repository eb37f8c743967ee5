/*
 * Gson maps this request to a JSON object keyed by the SerializedName strings, so the Kotlin
 * properties can be renamed but each key must match the server's field name.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDateTime

/**
 * The plate number and the three Blc IDs are nullable; every other property must be given when the
 * request is built.
 */
data class CreateNotificationRequest(

    @SerializedName("DestinationContainerID")
    var destinationContainerId: String,

    @SerializedName("PlateNo")
    var plateNo: String?,

    @SerializedName("PinCode")
    var pinCode: String,

    @SerializedName("EstimatedArrival")
    var estimatedArrival: LocalDateTime,

    @SerializedName("BlcCheckpointID")
    var blcCheckpointId: String?,

    @SerializedName("BlcUnloadingAreaID")
    var blcUnloadingAreaId: String?,

    @SerializedName("BlcContainerID")
    var blcContainerId: String?,

    @SerializedName("IsExpress")
    var isExpress: Boolean,

    @SerializedName("Email")
    var email: String,

    @SerializedName("Phone")
    var phone: String,

    @SerializedName("PackageGroups")
    var packageGroups: List<PackageGroup>

)
