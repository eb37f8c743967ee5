/*
 * UserGroup is a Gson-mapped group record with an optional list of users, made Parcelable.
 * writeToParcel writes four strings, then a presence flag, then for a non-null list its size and
 * each user through User.writeToParcel. createFromParcel reads in the same order and rebuilds each
 * user through User.CREATOR. An empty list is written as flag 1 and size 0, and it reads back as
 * an empty list, not null.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserGroup(
    @SerializedName("UserGroupID")
    var userGroupId: String,
    @SerializedName("UserGroupContainerID")
    var userGroupContainerId: String?,
    @SerializedName("GroupName")
    var groupName: String?,
    @SerializedName("Description")
    var description: String?,
    @SerializedName("Users")
    var users: List<User>?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userGroupId)
        dest.writeString(userGroupContainerId)
        dest.writeString(groupName)
        dest.writeString(description)
        // A leading 0/1 marks whether the user list is present
        val users = this.users
        if (users == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size comes first so the reader knows how many user records follow; two users
            // give 1, 2, then eight strings each.
            dest.writeInt(users.size)
            for (user in users) {
                user.writeToParcel(dest, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<UserGroup> {

        override fun createFromParcel(source: Parcel): UserGroup = source.run {

            UserGroup(
                readString()!!,
                readString(),
                readString(),
                readString(),
                if (readInt() == 0) {
                    // Only a flag of 0 yields null; any other value is read as a present list.
                    null
                } else {
                    val size = readInt()
                    val users = ArrayList<User>(size)
                    for (i in 0 until size) {
                        // Each call reads exactly one user's eight strings, leaving the parcel at
                        // the start of the next user.
                        users.add(User.CREATOR.createFromParcel(this))
                    }
                    users
                }
            )
        }

        override fun newArray(size: Int): Array<UserGroup?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserGroup> = Creator()
    }
}
