package com.sollezo.core.db.dao

import androidx.lifecycle.LiveData

import com.sollezo.core.db.entity.BMUser

import io.reactivex.Completable
import io.reactivex.Single

interface BMUserDao {

    fun insert(bmUser: BMUser): Completable

    /**
     * May emit null when no user is stored.
     */
    fun getUser(): LiveData<BMUser?>

    fun getUserRx(): Single<BMUser>

    /**
     * Unlike insert and clear, this returns nothing to wait on.
     */
    fun delete(bmUser: BMUser)

    fun clear(): Completable
}
