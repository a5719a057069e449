/*
 * Declares the session contract. It exposes observable LiveData for the signed-in user, cards,
 * purchases and balances, plus async operations. Each operation reports through callbacks and
 * returns a Disposable that the caller holds to cancel it. Listeners are registered and removed in
 * pairs.
 */
package com.sollezo.core.repositories

import androidx.lifecycle.LiveData

import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.models.BMCard
import com.sollezo.core.models.BMCardProcessor
import com.sollezo.core.models.BMCardToken
import com.sollezo.core.models.BMTeamBalance
import com.sollezo.core.models.SollezoSessionStateListener
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.models.StoreOrder
import com.sollezo.core.models.UserPurchase

import io.reactivex.disposables.Disposable

interface SessionRepository {
    /**
     * Observers of these streams see updates without polling the network calls below.
     */
    val user: LiveData<BMUser>
    val cards: LiveData<List<BMCard>>
    val purchases: LiveData<List<UserPurchase>>
    val balances: LiveData<List<BMTeamBalance>>

    /**
     * Sets the cards directly, with no network call.
     */
    fun setUserCards(cards: List<BMCard>)
    fun addSessionStateListener(listener: SollezoSessionStateListener)
    fun removeSessionStateListener(listener: SollezoSessionStateListener)
    /**
     * Success and failure come only through the two callbacks, and errors arrive as message
     * strings.
     */
    fun signIn(accessToken: String, sessionType: String, onSuccess: () -> Unit, onError: (error: String) -> Unit): Disposable
    /**
     * The callback is optional and defaults to null.
     */
    fun signOut(onSignedOut: (() -> Unit)? = null)
    fun getUserCards(onResponse: (handler: ResponseHandler<List<BMCard>>) -> Unit): Disposable
    fun getUserPurchases(onResponse: (handler: ResponseHandler<List<UserPurchase>>) -> Unit): Disposable
    fun getUserStoreOrders(onResponse: (handler: ResponseHandler<List<StoreOrder>>) -> Unit): Disposable
    fun getUserCardProcessors(onResponse: (handler: ResponseHandler<List<BMCardProcessor>>) -> Unit): Disposable
    /**
     * The ResponseHandler carries a card list.
     */
    fun saveCard(tokens: List<BMCardToken>, onResponse: (handler: ResponseHandler<List<BMCard>>) -> Unit): Disposable
    fun deleteCard(card: BMCard, onResponse: (handler: ResponseHandler<List<BMCard>>) -> Unit): Disposable
    fun linkPurchase(purchaseCode: String, barcode: String, onResponse: (handler: ResponseHandler<Boolean>) -> Unit): Disposable
    /**
     * Both fields default to null.
     */
    fun updateUser(name: String? = null, email: String? = null, onSuccess: () -> Unit, onError: (error: String) -> Unit): Disposable
    fun getUserBalances(onResponse: (handler: ResponseHandler<List<BMTeamBalance>>) -> Unit): Disposable
}
