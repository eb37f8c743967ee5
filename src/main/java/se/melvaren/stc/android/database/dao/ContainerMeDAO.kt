/*
 * Declares Room access to the container_me table: insert one row, delete every row, and read all
 * rows back.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableContainerMe

@Dao
interface ContainerMeDAO {
    @Insert
    fun insert(container: TableContainerMe): Long?

    @Query("DELETE FROM container_me")
    fun deleteAll()

    @Query("SELECT * FROM container_me")
    fun getAll(): List<TableContainerMe>
}
