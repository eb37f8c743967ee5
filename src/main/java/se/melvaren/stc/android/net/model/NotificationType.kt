package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Information about a notification type and a subscription.
 *
 * @param notificationTypeID    Notification type ID.
 * @param category              Category of notification type.
 * @param description           Description of notification type.
 * @param type                  The type of subscription
 * @param group                 Group belonging to
 * @param isSubscribed          Whether the notification type is subscribed to
 * @param uiType                User interface type.
 */
data class NotificationType(
    @SerializedName("NotificationTypeID") val notificationTypeID: String? = null,
    @SerializedName("Category") val category: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("Group") var group: String? = null,
    @SerializedName("IsSubscribed") var isSubscribed: Boolean? = true,
    var uiType: Int? = null
) : Parcelable {
    /**
     * No file descriptors are written, so no flags apply.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(notificationTypeID)
        out.writeString(category)
        out.writeString(description)
        out.writeString(type)
        out.writeString(group)
        // Nullable values are written as a presence flag followed by the value
        val subscribed = isSubscribed
        if (subscribed == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (subscribed) 1 else 0)
        }
        // A local copy of the var lets the null check and the written value use one read.
        val ui = uiType
        if (ui == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(ui)
        }
    }

    class Creator : Parcelable.Creator<NotificationType> {
        override fun createFromParcel(parcel: Parcel): NotificationType {
            // Arguments are evaluated left to right, so reads follow the write order: five
            // strings, then flag and value for isSubscribed, then for uiType. Changing one side
            // alone misaligns every later field.
            return NotificationType(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<NotificationType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationType> = Creator()
    }
}
