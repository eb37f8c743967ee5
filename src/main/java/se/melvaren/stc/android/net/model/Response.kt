/*
 * Holds one channel record that Gson fills from the JSON keys named in @SerializedName, and moves
 * it between Android components as a Parcelable. writeToParcel flattens the fields in a fixed
 * order and Creator.createFromParcel reads them back by position, so the two methods must change
 * together.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDateTime

data class Response (
        @SerializedName("ChannelId")
        var channelId: String? = null,
        @SerializedName("ChannelName")
        var channelName: String? = null,
        @SerializedName("CustomType")
        var type: String? = null,
        @SerializedName("Data")
        var data: String? = null,
        @SerializedName("Status")
        var status: Boolean? = null,
        @SerializedName("CreatedUserID")
        var createdUserId: String? = null,
        @SerializedName("CreatedAt")
        var createdAt: LocalDateTime? = null,
        @SerializedName("UpdatedAt")
        var updatedAt: LocalDateTime? = null,
        @SerializedName("UnreadCount")
        var unreadCount: String? = null,
        @SerializedName("IsRead")
        var isRead: Boolean? = true,
        @SerializedName("Users")
        var sender: List<Sender>? = null,
        var users: String = ""
): Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order is the wire format: a field added, removed or moved here must be
        // mirrored in createFromParcel.
        dest.writeString(channelId)
        dest.writeString(channelName)
        dest.writeString(type)
        dest.writeString(data)
        // A nullable Boolean is written as a presence flag and then its value: false writes 1,0,
        // true writes 1,1, and null writes only 0.
        status?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        dest.writeString(createdUserId)
        dest.writeSerializable(createdAt)
        dest.writeSerializable(updatedAt)
        dest.writeString(unreadCount)
        isRead?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        // The list is written as flag 1, its size, then each Sender's own parcel data. An empty
        // list writes 1,0 and comes back empty, while null writes only 0 and comes back null.
        sender?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { it.writeToParcel(dest, flags) }
        } ?: dest.writeInt(0)
        dest.writeString(users)
    }
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Response> = Creator()
    }
    class Creator: Parcelable.Creator<Response> {
        override fun createFromParcel(parcel: Parcel): Response {
            return parcel.run {
                // For each nullable Boolean, takeIf turns a 0 flag into null, so the value int is
                // read only after a flag of 1.
                Response(
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readInt().takeIf { it != 0 }?.let { readInt() != 0 },
                        readString(),
                        (readSerializable() as LocalDateTime?),
                        (readSerializable() as LocalDateTime?),
                        readString(),
                        readInt().takeIf { it != 0 }?.let { readInt() != 0 },
                        // a non-zero flag is followed by the list size
                        readInt().takeIf { it != 0 }?.let {
                            MutableList(readInt()) { Sender.CREATOR.createFromParcel(parcel) }
                        },
                        readString()!!
                )
            }
        }
        override fun newArray(size: Int): Array<Response?> = arrayOfNulls(size)
    }
}
