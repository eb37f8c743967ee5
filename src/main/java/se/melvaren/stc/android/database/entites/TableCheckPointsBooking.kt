/*
 * Parcelable checkpoint record read from JSON through its SerializedName keys, holding its
 * container, optional parent checkpoint, names, location and flags for inbound and outbound
 * direction.
 */
package se.melvaren.stc.android.database.entites

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Only id has a default (0), so every other value must be given when constructing it.
 */
@Parcelize
data class TableCheckPointsBooking(
    var id: Int = 0,
    @SerializedName("CheckpointID")
    val checkPointID: String,
    @SerializedName("ContainerID")
    val containerID: String,
    @SerializedName("ParentCheckpointID")
    val parentCheckpointID: String?,
    @SerializedName("Name")
    val name: String?,
    @SerializedName("CommonName")
    val commonName: String?,
    @SerializedName("GeoLocation")
    val geoLocation: String?,
    @SerializedName("DirectionInEnabled")
    val isDirectionInEnabled: Boolean,
    @SerializedName("DirectionOutEnabled")
    val isDirectionOutEnabled: Boolean,
):Parcelable {}
