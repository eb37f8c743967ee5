/*
 * The unloading area as Gson reads it from the server's capitalised JSON keys; the descriptions,
 * geo location and colour code may be null.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class UnloadingArea(
    @SerializedName("UnloadingAreaID") val id: String,
    @SerializedName("ContainerID") val containerId: String,
    @SerializedName("Description") val description: String?,
    @SerializedName("ShortDescription") val shortDescription: String?,
    @SerializedName("GeoLocation") val geoLocation: String?,
    @SerializedName("Color") val rgbColourCode: String?
)
