/*
 * Room database holding only the BMUser table at schema version 2, with schema export off.
 */
package com.sollezo.core.db

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.Database
import androidx.room.RoomDatabase

import com.sollezo.core.db.dao.BMUserDao
import com.sollezo.core.db.entity.BMUser

@Database(entities = [BMUser::class], version = 2, exportSchema = false)
abstract class SollezoCoreDatabase : RoomDatabase() {

    abstract fun bmUserDao(): BMUserDao

    /**
     * Only a read-only LiveData view leaves the class, and postValue lets the flag be set from a
     * background thread.
     */
    private val mIsDatabaseCreated = MutableLiveData<Boolean>()

    fun getDatabaseCreated(): LiveData<Boolean> {
        return mIsDatabaseCreated
    }

    private fun setDatabaseCreated() {
        mIsDatabaseCreated.postValue(true)
    }

    companion object {
        const val DATABASE_NAME = "sollezo-core-db"
    }
}
