/*
 * Room entity for the unloading_area table: one row per unloading area, with every field except
 * the key nullable and stored under the column names given in ColumnInfo.
 */
package se.melvaren.stc.android.database.entites

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "unloading_area")
class TableUnloadingArea {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    @ColumnInfo(name = "UnloadingAreaID")
    var unloadingAreaID: String? = null
    @ColumnInfo(name = "ContainerID")
    var containerID: String? = null
    @ColumnInfo(name = "Description")
    var description: String? = null
    @ColumnInfo(name = "ShortDescription")
    var shortDescription: String? = null
    @ColumnInfo(name = "Color")
    var color: String? = null
    @ColumnInfo(name = "GeoLocation")
    var geoLocation: String? = null
    @ColumnInfo(name = "ExtendedInfo")
    var extendedInfo: String? = null
    /**
     * Room stores this as an integer 1 or 0, and a null stays NULL, so queries must test the
     * IsActive column against 1 or 0.
     */
    @ColumnInfo(name = "IsActive")
    var isActive: Boolean? = null
    @ColumnInfo(name = "MaxPassages")
    var maxPassages: Int? = null
}
