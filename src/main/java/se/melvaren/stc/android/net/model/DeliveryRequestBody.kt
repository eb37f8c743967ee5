/*
 * Gson builds the delivery record's JSON from these properties under their SerializedName keys,
 * which must match the server's field names exactly as spelled.
 */
package se.melvaren.stc.android.net.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Receiver, comment and signature are nullable; the item and photo lists are required but may be
 * empty.
 */
data class DeliveryRequestBody(
    @SerializedName("DeliveryDate") val deliveryDate: DateTime,
    @SerializedName("RecieverUserID") val receiverId: String?,
    @SerializedName("RecieverFullName") val receiverName: String?,
    @SerializedName("Comment") val comment: String?,
    @SerializedName("Signature") val signature: String?,
    @SerializedName("PackageItems") val items: List<DeliveryPackageItem>,
    @SerializedName("Photos") val images: List<String>,
    @SerializedName("ActorID") val actorId: String,
    @SerializedName("BLCRouteID") val routeId: String,
    @SerializedName("DeliveryWithoutSignature") val deliveryWithoutSignature: Boolean
)
