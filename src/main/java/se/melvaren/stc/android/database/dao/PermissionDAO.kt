/*
 * Declares the Room queries for the permission table: insert one row and return its row id, delete
 * every row, or read every row.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TablePermission

@Dao
interface PermissionDAO {
    @Insert
    fun insert(permission: TablePermission): Long?

    @Query("DELETE FROM permission")
    fun deleteAll()

    @Query("SELECT * FROM permission")
    fun getAll(): List<TablePermission>
}
