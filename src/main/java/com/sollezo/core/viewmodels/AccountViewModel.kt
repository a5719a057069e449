/*
 * Exposes the session repository's user, cards, balances and purchases as LiveData, and forwards
 * account actions to the repository. Each network-style call runs inside launch, inherited from
 * RxViewModel, and reports its result through the caller's callbacks instead of returning it.
 * Fragments share one instance through the activity, so a change the repository publishes reaches
 * every observer.
 */
package com.sollezo.core.viewmodels

import androidx.lifecycle.LiveData
import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.models.BMCard
import com.sollezo.core.models.BMCardToken
import com.sollezo.core.models.BMTeamBalance
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.models.StoreOrder
import com.sollezo.core.models.UserPurchase
import com.sollezo.core.repositories.SessionRepository

class AccountViewModel(private val sessionRepository: SessionRepository) : RxViewModel() {

    /**
     * These fields hold the repository's own LiveData instances, not copies, so views observe
     * repository state directly.
     */
    val user: LiveData<BMUser> = sessionRepository.user
    val cards: LiveData<List<BMCard>> = sessionRepository.cards
    val balances: LiveData<List<BMTeamBalance>> = sessionRepository.balances
    val purchases: LiveData<List<UserPurchase>> = sessionRepository.purchases

    /**
     * Read on each access from the user's current value. It is null while no user is loaded, and
     * before any observer has received one.
     */
    val publicKey: String?
        get() = sessionRepository.user.value?.publicKey

    fun signIn(
        accessToken: String,
        sessionType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        launch { sessionRepository.signIn(accessToken, sessionType, onSuccess, onError) }
    }

    fun signOut() {
        // Unlike the other actions this is not wrapped in launch, so it runs on the caller's
        // thread.
        sessionRepository.signOut()
    }

    fun updateUser(
        name: String? = null, email: String? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        launch { sessionRepository.updateUser(name, email, onSuccess, onError) }
    }

    /**
     * The result arrives only through onResponse. This method does not assign purchases itself;
     * that field changes only if the repository updates its own LiveData.
     */
    fun getUserPurchases(onResponse: (ResponseHandler<List<UserPurchase>>) -> Unit) {
        launch { sessionRepository.getUserPurchases(onResponse) }
    }

    fun getUserBalances(onResponse: (ResponseHandler<List<BMTeamBalance>>) -> Unit) {
        launch { sessionRepository.getUserBalances(onResponse) }
    }

    fun getUserStoreOrders(onResponse: (ResponseHandler<List<StoreOrder>>) -> Unit) {
        launch { sessionRepository.getUserStoreOrders(onResponse) }
    }

    fun getUserCards(onResponse: (ResponseHandler<List<BMCard>>) -> Unit) {
        launch { sessionRepository.getUserCards(onResponse) }
    }

    /**
     * Expression body, so this returns whatever launch returns, while the block-bodied actions
     * return Unit.
     */
    fun deleteCard(
        card: BMCard,
        onResponse: (ResponseHandler<List<BMCard>>) -> Unit,
    ) =
        launch {
            sessionRepository.deleteCard(card, onResponse)
        }

    fun saveCard(
        tokens: List<BMCardToken>,
        onResponse: (ResponseHandler<List<BMCard>>) -> Unit,
    ) =
        launch {
            sessionRepository.saveCard(tokens, onResponse)
        }

    fun linkPurchase(
        purchaseCode: String, barcode: String,
        onResponse: (ResponseHandler<Boolean>) -> Unit
    ) {
        // A Boolean response reports whether linking succeeded. After a successful link, the
        // purchases list refreshes only if the repository publishes new data.
        launch { sessionRepository.linkPurchase(purchaseCode, barcode, onResponse) }
    }
}
