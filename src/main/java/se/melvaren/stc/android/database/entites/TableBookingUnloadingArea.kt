/*
 * Parcelable record of an unloading area, with fields that Gson fills from the JSON keys named in
 * each SerializedName annotation.
 */
package se.melvaren.stc.android.database.entites

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The id and isShow fields carry no SerializedName key; id defaults to 0 and isShow to true, while
 * all the annotated fields default to null, and MaxPassages is kept as a String.
 */
@Parcelize
data class TableBookingUnloadingArea(
    var id: Int = 0,
    @SerializedName("UnloadingAreaID")
    var UnloadingAreaID: String? = null,
    @SerializedName("ContainerID")
    var containerId: String? = null,
    @SerializedName("Description")
    var description: String? = null,
    @SerializedName("ShortDescription")
    var shortDescription: String? = null,
    @SerializedName("GeoLocation")
    var geoLocation: String? = null,
    @SerializedName("Color")
    var rgbColourCode: String? = null,
    @SerializedName("IsActive")
    var isActive: Boolean? = null,
    @SerializedName("MaxPassages")
    var maxPassages: String? = null,
    var isShow:Boolean? = true
):Parcelable {
}
