/*
 * Gson maps the ContainerID, UnloadingAreaID and CheckpointID keys onto read-only properties, each
 * of which may be null.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class BLCContainerInfo (
    @SerializedName("ContainerID")
    val containerId: String?,
    @SerializedName("UnloadingAreaID")
    val unloadingAreaId: String?,
    @SerializedName("CheckpointID")
    val checkpointId: String?
)
