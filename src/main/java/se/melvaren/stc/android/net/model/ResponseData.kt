/*
 * Holds one message record that Gson fills from the JSON keys named in @SerializedName, and passes
 * it between Android components as a Parcelable. writeToParcel writes the fields in constructor
 * order and Creator.createFromParcel reads them back by position, so the two must be edited
 * together. The nested Sender is flattened into the same parcel.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.joda.time.LocalDateTime

data class ResponseData (
        @SerializedName("MessageID")
        var messageID: String? = null,
        @SerializedName("Message")
        var message: String? = null,
        @SerializedName("Type")
        var type: String? = null,
        @SerializedName("CustomType")
        var customType: String? = null,
        @SerializedName("ShortCode")
        var shortCode: String? = null,
        @SerializedName("ChannelID")
        var channelID: String? = null,
        @SerializedName("Data")
        var data: String? = null,
        @SerializedName("ChannelName")
        var channelName: String? = null,
        @SerializedName("CreatedAt")
        var createdAt: LocalDateTime? = null,
        @SerializedName("IsRead")
        var isRead: Boolean? = null,
        @SerializedName("MessageRecepientId")
        var messageRecepientId: String? = null,
        @SerializedName("Title")
        var title: String? = null,
        @SerializedName("Sender")
        var sender: Sender? = null
): Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The eight string fields run in constructor order, and the readString calls in
        // createFromParcel depend on exactly this sequence.
        dest.writeString(messageID)
        dest.writeString(message)
        dest.writeString(type)
        dest.writeString(customType)
        dest.writeString(shortCode)
        dest.writeString(channelID)
        dest.writeString(data)
        dest.writeString(channelName)
        // Joda LocalDateTime is Serializable, so it is written with Java serialization and cast
        // back on read.
        dest.writeSerializable(createdAt)
        // Null writes only 0, while a value writes 1 and then 1 or 0, so false becomes 1,0.
        isRead?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        dest.writeString(messageRecepientId)
        dest.writeString(title)
        // A present Sender follows a 1 flag and writes its fields inline into this parcel; null
        // writes only 0.
        sender?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
    }
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ResponseData> = Creator()
    }
    class Creator: Parcelable.Creator<ResponseData> {
        override fun createFromParcel(parcel: Parcel): ResponseData {
            return parcel.run {
                // The last argument reads the flag and hands the parcel to Sender.CREATOR only
                // when the flag is non-zero; otherwise sender stays null.
                ResponseData(
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        (readSerializable() as LocalDateTime?),
                        readInt().takeIf { it != 0 }?.let { readInt() != 0 },
                        readString(),
                        readString(),
                        if (readInt() != 0) Sender.CREATOR.createFromParcel(parcel) else null
                )
            }
        }
        override fun newArray(size: Int): Array<ResponseData?> = arrayOfNulls(size)
    }
}
