/*
 * Parcelable waiting-area record that Gson fills from capitalized JSON keys, holding integer
 * background and text color values and a mutable nullable show flag defaulting to true.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WaitingArea(
	@SerializedName("WaitingAreaId") val id: String,
	@SerializedName("Description") val description: String,
	@SerializedName("Background") val background: Int,
	@SerializedName("TextColor") val textColor: Int,
	var isShow: Boolean? = true
) : Parcelable
