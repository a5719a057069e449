/*
 * Room access to the bm_user table.
 */
package com.sollezo.core.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.sollezo.core.db.entity.BMUser

import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface BMUserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bmUser: BMUser): Completable

    /**
     * LIMIT 1 treats the table as holding one user, and the LiveData emits null while the table is
     * empty.
     */
    @Query("SELECT * FROM bm_user LIMIT 1")
    fun getUser(): LiveData<BMUser?>

    /**
     * If the table is empty, Room's Single fails instead of emitting.
     */
    @Query("SELECT * FROM bm_user LIMIT 1")
    fun getUserRx(): Single<BMUser>

    /**
     * Unlike the Rx methods, this runs synchronously, and Room rejects it on the main thread.
     */
    @Delete
    fun delete(bmUser: BMUser)

    @Query("DELETE FROM bm_user")
    fun clear(): Completable
}
