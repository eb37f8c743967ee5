/*
 * Gson pairs one package item ID with its status string.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class DeliveryPackageItem(
    @SerializedName("PackageItemID") val id: String,
    @SerializedName("Status") val status: String
)
