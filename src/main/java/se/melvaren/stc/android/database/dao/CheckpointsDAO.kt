/*
 * Room access to checkpoints: a single insert that aborts on conflict, a bulk insert that
 * replaces, clear, list all and lookup by CheckpointID.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableCheckpoint

@Dao
interface CheckpointsDAO {
    @Insert
    fun insert(checkpoints_booking: TableCheckpoint): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(order: List<TableCheckpoint>)

    @Query("DELETE FROM checkpoints")
    fun deleteAll()

    @Query("SELECT * FROM checkpoints")
    fun getAll(): List<TableCheckpoint>

    /**
     * Returns a list, which is empty when no CheckpointID matches.
     */
    @Query("SELECT * FROM checkpoints WHERE CheckpointID =:id")
    fun getById(id: String): List<TableCheckpoint>
}
