/*
 * Retrofit endpoint for a user's store orders, with the Authorization header value supplied on
 * each call.
 */
package com.sollezo.core.datasources

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Header

interface StoreOrdersDataSource {

    @GET("orders")
    fun getUserStoreOrders(@Header("Authorization") authorization: String): Single<UserStoreOrdersResponse>
}
