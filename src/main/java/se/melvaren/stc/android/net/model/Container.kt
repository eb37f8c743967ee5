/*
 * Describes a container mapped by Gson, which also forms a tree through its children list and can
 * travel as a Parcelable. writeToParcel writes the fields in a fixed order and then recurses into
 * each child after writing the child count. createFromParcel reads the values back in that same
 * order and rebuilds the subtree recursively.
 */
package se.melvaren.stc.android.net.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Container(@SerializedName("ContainerID") val containerId: String, @SerializedName("ContainerType") val containerType: String,
                     @SerializedName("ParentContainerID") var parentContainerID: String?, @SerializedName("Description") val description: String,
                     @SerializedName("AvailableBookingTypes") val availableBookingTypes: List<String>?,
                     var children: List<Container> = arrayListOf()) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(containerId)
        parcel.writeString(containerType)
        // parentContainerID may be null here, while the reader's !! on the ID, type and
        // description expects those three never to be null.
        parcel.writeString(parentContainerID)
        parcel.writeString(description)
        // A null list goes through as null, and createStringArrayList gives it back as null.
        parcel.writeStringList(availableBookingTypes)
        // The count lets the reader know how many recursive reads follow, and a leaf writes 0.
        parcel.writeInt(children.size)
        children.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Container> {
        override fun createFromParcel(parcel: Parcel): Container {
            return Container(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.createStringArrayList(),
                (0 until parcel.readInt()).mapTo(ArrayList<Container>()) { Container.createFromParcel(parcel) })
        }

        override fun newArray(size: Int): Array<Container?> {
            return arrayOfNulls(size)
        }
    }
}
