/*
 * User holds one user record mapped from JSON by Gson through the SerializedName keys, and is
 * Parcelable so it can pass through a Parcel. writeToParcel writes the eight strings in
 * declaration order, and Creator.createFromParcel reads them back in that same order into the
 * constructor, so the two sequences must stay aligned.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("UserID")
    var userId: String,
    @SerializedName("FirstName")
    var firstName: String?,
    @SerializedName("LastName")
    var lastName: String?,
    @SerializedName("UserName")
    var userName: String?,
    @SerializedName("RelatedActorID")
    var relatedActorId: String?,
    @SerializedName("Company")
    var company: String?,
    @SerializedName("Phone")
    var phone: String?,
    @SerializedName("Culture")
    var culture: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(userName)
        dest.writeString(relatedActorId)
        dest.writeString(company)
        dest.writeString(phone)
        dest.writeString(culture)
    }

    class Creator : Parcelable.Creator<User> {

        override fun createFromParcel(source: Parcel): User = source.run {

            // userId is non-null, so the first string read is asserted with !!, and a null in that
            // slot throws NullPointerException.
            User(
                readString()!!,
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString()
            )
        }

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field on User, which is the form Android's parcel
         * reader looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<User> = Creator()
    }
}
