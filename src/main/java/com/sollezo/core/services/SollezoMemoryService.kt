package com.sollezo.core.services

import android.content.Context
import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.models.UserPurchase

/** In-memory cache of the signed-in user and their orders for the running app. */
class SollezoMemoryService(private val context: Context) {

    private var bmUser: BMUser? = null
    private var userOrders: List<UserPurchase>? = null

    fun getBmUser(): BMUser? = bmUser

    fun setBmUser(user: BMUser?) {
        bmUser = user
    }

    fun getUserOrders(): List<UserPurchase>? = userOrders

    fun setUserOrders(orders: List<UserPurchase>?) {
        userOrders = orders
    }
}
