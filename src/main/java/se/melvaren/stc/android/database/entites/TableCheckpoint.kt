/*
 * Stores one checkpoint as a Room row. Gson maps capitalised JSON keys onto its fields. It also
 * implements Parcelable so it can travel in an Android Parcel. writeToParcel and createFromParcel
 * share an implicit format, so both must list the fields in the same order. Nullable Booleans are
 * written as a presence flag followed by a value.
 */
package se.melvaren.stc.android.database.entites

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity(tableName = "TableCheckpoint")
data class TableCheckpoint(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    @SerializedName("CheckpointID")
    val checkPointID: String,
    @SerializedName("ContainerID")
    val containerID: String,
    @SerializedName("ParentCheckpointID")
    val parentCheckpointID: String?,
    @SerializedName("Name")
    val name: String?,
    @SerializedName("CommonName")
    val commonName: String?,
    @SerializedName("GeoLocation")
    val geoLocation: String?,
    @SerializedName("DirectionInEnabled")
    val isDirectionInEnabled: Boolean,
    @SerializedName("DirectionOutEnabled")
    val isDirectionOutEnabled: Boolean,
    @SerializedName("Shortname")
    val Shortname: String?,
    @SerializedName("ReferenceCode")
    val ReferenceCode: String?,
    @SerializedName("IsSubscribedToWarning")
    val IsSubscribedToWarning: Boolean?,
    @SerializedName("IsSubscribedToCritical")
    val IsSubscribedToCritical: Boolean?,

    ) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // The write order is the parcel format. createFromParcel reads the same sequence, so
        // adding or reordering a field means changing both.
        with(parcel) {
            writeInt(id)
            writeString(checkPointID)
            writeString(containerID)
            writeString(parentCheckpointID)
            writeString(name)
            writeString(commonName)
            writeString(geoLocation)
            // Booleans go out as 1 or 0 and are read back with != 0.
            writeInt((if (isDirectionInEnabled) 1 else 0))
            writeInt((if (isDirectionOutEnabled) 1 else 0))
            writeString(Shortname)
            writeString(ReferenceCode)
            // Handle nullable IsSubscribedTo values
            IsSubscribedToWarning?.let {
                parcel.writeInt(1) // Indicating the presence of IsSubscribedToWarning
                parcel.writeInt(if (it) 1 else 0) // Writing its actual value (0 or 1)
            } ?: parcel.writeInt(0) // Indicating the absence of IsSubscribedToWarning

            IsSubscribedToCritical?.let {
                parcel.writeInt(1) // Indicating the presence of IsSubscribedToCritical
                parcel.writeInt(if (it) 1 else 0) // Writing its actual value (0 or 1)
            } ?: parcel.writeInt(0) // Indicating the absence of IsSubscribedToCritical
        }
    }

    /**
     * 0 declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because the Parcelable framework looks for a creator under
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<TableCheckpoint> {
        override fun createFromParcel(parcel: Parcel): TableCheckpoint {
            return TableCheckpoint(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                if (parcel.readInt() == 0) null else parcel.readInt()!=0
            )
        }

        override fun newArray(size: Int): Array<TableCheckpoint?> {
            return arrayOfNulls(size)
        }
    }
}
