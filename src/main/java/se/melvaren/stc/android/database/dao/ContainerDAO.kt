/*
 * Room access to the container table: insert, clear, list all and two lookups by ContainerID.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableContainer

@Dao
interface ContainerDAO {
    @Insert
    fun insert(container: TableContainer): Long?

    @Query("DELETE FROM container")
    fun deleteAll()

    @get:Query("SELECT * FROM container")
    val all: List<TableContainer>

    /**
     * Runs the same query as getContainerById but gives back only one matching row, or null when
     * none match.
     */
    @Query("SELECT * FROM container WHERE ContainerID =:containerId")
    fun getContainerByContainerId(containerId: String): TableContainer?

    @Query("SELECT * FROM container WHERE ContainerID =:containerId")
    fun getContainerById(containerId: String): List<TableContainer>
}
