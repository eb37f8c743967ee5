/*
 * Room DAO for the user table: insert one TableUser and get its row id back, read every row, or
 * delete all rows.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableUser

@Dao
interface UserDAO {
    @Insert
    fun insert(user: TableUser): Long?

    @Query("DELETE FROM user")
    fun deleteAll()

    @Query("SELECT * FROM user")
    fun getAll(): List<TableUser>
}
