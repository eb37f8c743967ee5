package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName

data class Supplier(
    @SerializedName("SupplierID") val supplierID: String?,
    @SerializedName("SupplierName") val supplierName: String,
    // set on the client (SupplierRepo), not sent by the server
    var internalID: String? = null
)
