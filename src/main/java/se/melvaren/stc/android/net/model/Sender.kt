/*
 * Carries a message sender's id and names, read from JSON through the Gson field names and passed
 * between Android components as a Parcelable.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Sender(
    @SerializedName("UserID")
    var userId: String? = null,
    @SerializedName("FirstName")
    var firstName: String? = null,
    @SerializedName("LastName")
    var lastName: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The three strings are written in this order and Creator reads them back in the same
        // order, so changing one side without the other swaps the fields.
        dest.writeString(userId)
        dest.writeString(firstName)
        dest.writeString(lastName)
    }

    class Creator : Parcelable.Creator<Sender> {
        override fun createFromParcel(source: Parcel): Sender = source.run {
            Sender(readString(), readString(), readString())
        }

        override fun newArray(size: Int): Array<Sender?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Sender> = Creator()
    }
}
