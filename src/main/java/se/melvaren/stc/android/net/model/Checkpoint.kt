/*
 * Plain Gson-mapped value with checkpoint and container IDs, names, a location and two direction
 * flags. Only the parent ID, the names and the location may be null. Unlike the other models here,
 * it is not Parcelable.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class Checkpoint constructor(@SerializedName("CheckpointID") val checkPointID: String, @SerializedName("ContainerID") val containerID: String,
                                  @SerializedName("ParentCheckpointID")val parentCheckpointID: String?, @SerializedName("Name") val name: String?,
                                  @SerializedName("CommonName") val commonName: String?, @SerializedName("GeoLocation") val geoLocation: String?,
                                  @SerializedName("DirectionInEnabled") val isDirectionInEnabled: Boolean,
                                  @SerializedName("DirectionOutEnabled") val isDirectionOutEnabled: Boolean)
