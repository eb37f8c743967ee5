/*
 * The unloading area id and colour code of a booking, read by Gson and parcelable; isShow is
 * mutable and defaults to true.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UnloadingAreaBooking(
	@SerializedName("UnloadingAreaID") val id: String,
	@SerializedName("Color") val rgbColourCode: String?,
	var isShow: Boolean? = true
) : Parcelable
