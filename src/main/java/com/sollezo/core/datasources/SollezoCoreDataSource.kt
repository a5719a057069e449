/*
 * Retrofit endpoints for a user's team balances, saved payment cards, card processors, sign-in and
 * profile updates, each returned as an Rx Single. Card reads are keyed by a public key passed as a
 * query parameter.
 */
package com.sollezo.core.datasources

import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.models.BMCard
import com.sollezo.core.models.BMCardProcessor
import com.sollezo.core.models.BMTeamBalance

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

interface SollezoCoreDataSource {

    @GET("user/balances")
    fun getUserBalances(@Query("publicKey") publicKey: String, @Query("teamID") teamId: Int? = null): Single<List<BMTeamBalance>>

    @GET("user/cards")
    fun getUserCards(@Query("publicKey") publicKey: String): Single<List<BMCard>>

    @GET("user/card/processors")
    fun getUserCardProcessors(): Single<List<BMCardProcessor>>


    /**
     * Saving a card returns the resulting card list rather than the single new card.
     */
    @POST("user/card")
    fun saveCard(@Body request: SaveCardRequest): Single<List<BMCard>>

    @POST("user/login")
    fun signIn(@Body request: SignInRequest): Single<BMUser>

    @PATCH("user")
    fun updateUser(@Body request: UpdateUserRequest): Single<BMUser>

    @HTTP(path = "user/card", method = "DELETE", hasBody = true)
    fun deleteCard(@Body request: DeleteCardRequest): Single<List<BMCard>>
}
