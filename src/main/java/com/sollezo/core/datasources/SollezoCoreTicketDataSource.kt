/*
 * Retrofit endpoints that list a user's ticket purchases by public key and link a purchase to a
 * seat through a POSTed request body.
 */
package com.sollezo.core.datasources

import com.sollezo.core.models.UserPurchase

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SollezoCoreTicketDataSource {

    @GET("purchases")
    fun getUserPurchases(@Query("publicKey") publicKey: String): Single<List<UserPurchase>>

    @POST("link/purchase/seat")
    fun linkPurchase(@Body request: LinkPurchaseRequest): Single<LinkPurchasesResponse>

}
