/*
 * Keeps the signed-in user's session: it signs the user in and updates them through the core data
 * source, fetches purchases, balances, store orders and saved cards from remote sources, and
 * exposes the latest results as LiveData. The user record is held in three places. setUser and
 * signOut keep the memory service and the database table in step, and the _user LiveData is fed
 * back from the database in init rather than written directly. Most remote calls read the public
 * key from _user.value, so a signed-in user must be loaded first. Each call hands its Disposable
 * back to the caller and reports through a callback, usually a ResponseHandler carrying either a
 * response or an error message.
 */
package com.sollezo.core.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.sollezo.core.datasources.SollezoCoreDataSource
import com.sollezo.core.datasources.SollezoCoreTicketDataSource
import com.sollezo.core.datasources.DeleteCardRequest
import com.sollezo.core.datasources.LinkPurchaseRequest
import com.sollezo.core.datasources.SaveCardRequest
import com.sollezo.core.datasources.SignInRequest
import com.sollezo.core.datasources.StoreOrdersDataSource
import com.sollezo.core.datasources.UpdateUserRequest
import com.sollezo.core.db.SollezoCoreDatabase
import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.extensions.with
import com.sollezo.core.models.BMCard
import com.sollezo.core.models.BMCardProcessor
import com.sollezo.core.models.BMCardToken
import com.sollezo.core.models.BMTeamBalance
import com.sollezo.core.models.SollezoSessionStateListener
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.models.StoreOrder
import com.sollezo.core.models.UserPurchase
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.core.services.SollezoMemoryService
import com.facebook.accountkit.AccountKit
import com.facebook.login.LoginManager
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

/**
 * teamID and storeId narrow results. A null teamID leaves purchases unfiltered and requests
 * balances with a null team, and an empty storeId leaves store orders unfiltered.
 */
class SessionRepositoryImpl(private val mixpanelRepository: MixpanelRepository, private val sollezoCoreDataSource: SollezoCoreDataSource, private val storeOrdersDataSource: StoreOrdersDataSource, private val sollezoTicketDataSource: SollezoCoreTicketDataSource, private val sollezoCoreDatabase: SollezoCoreDatabase, private val memoryService: SollezoMemoryService, private val schedulerProvider: SchedulerProvider, private val teamID: Int?, private val storeId: String) : SessionRepository {

    companion object {
        private val TAG = SessionRepositoryImpl::class.java.simpleName
    }

    /**
     * Never set directly by the sign-in or update calls; it changes only when the database streams
     * wired in init emit.
     */
    private val _user = MediatorLiveData<BMUser>()

    private val _balances = MediatorLiveData<List<BMTeamBalance>>()

    /**
     * Seeded from memory in init, replaced after team filtering by getUserPurchases and
     * linkPurchase, and emptied by signOut.
     */
    private val _purchases = MutableLiveData<List<UserPurchase>>()

    override val purchases: MutableLiveData<List<UserPurchase>>
        get() = _purchases

    /**
     * Has no database source; it changes only through setUserCards, the card call responses and
     * signOut.
     */
    private val _cards = MediatorLiveData<List<BMCard>>()

    /**
     * A plain list, so adding the same listener twice keeps two entries, and each remove call
     * drops only the first match.
     */
    private val _sessionStateListeners = ArrayList<SollezoSessionStateListener>()

    override val user: LiveData<BMUser>
        get() = _user

    override val balances: LiveData<List<BMTeamBalance>>
        get() = _balances

    override val cards: LiveData<List<BMCard>>
        get() = _cards

    init {
        // Any user emitted by the DAO's LiveData is posted into _user, including null after the
        // table is cleared.
        this._user.addSource(
            this.sollezoCoreDatabase.bmUserDao().getUser(),
            Observer<BMUser?> { bmUser ->
                this._user.postValue(bmUser)
            }
        )

        // A second database stream also posts into _user, on the io scheduler; stream errors are
        // only printed.
        this.sollezoCoreDatabase.bmUserDao().getUserRx().subscribeOn(Schedulers.io()).subscribe(
            { user -> this._user.postValue(user) },
            { error -> error.printStackTrace() }
        )

        // Uses setValue, which LiveData only allows on the main thread, so the repository must be
        // built there; observers see the cached orders before any fetch.
        _purchases.value = memoryService.getUserOrders()
    }

    override fun addSessionStateListener(listener: SollezoSessionStateListener) {
        this._sessionStateListeners.add(listener)
    }

    override fun removeSessionStateListener(listener: SollezoSessionStateListener) {
        this._sessionStateListeners.remove(listener)
    }

    /**
     * The memory copy is updated at call time, while the database write is left to the returned
     * Completable, which callers chain into their streams.
     */
    private fun setUser(bmUser: BMUser): Completable {
        memoryService.setBmUser(bmUser)
        return sollezoCoreDatabase.bmUserDao().insert(bmUser)
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    override fun setUserCards(cards: List<BMCard>) {
        this._cards.value = cards
    }

    override fun signIn(
        accessToken: String,
        sessionType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): Disposable {
        // The third request field repeats the token only for Firebase sessions; for example,
        // sessionType "FIREBASE" with token "abc" sends "abc" twice, and any other type sends null
        // there.
        return this.sollezoCoreDataSource.signIn(
                SignInRequest(
                    accessToken,
                    sessionType,
                    if (sessionType == "FIREBASE") accessToken else null
                )
            )
                .flatMap {
                    // Waits for the database insert and then re-emits the same user, so the row
                    // exists before the success branch runs.
                    setUser(it).toSingleDefault(it)
                }
            .with(schedulerProvider)
            .subscribe(
            { user ->
                mixpanelRepository.mixpanel.also { mixpanel ->
                    mixpanel.alias(user.id.toString(), mixpanel.distinctId)
                    // The alias call above links the server id to the current distinct id before
                    // identify; each optional profile field is sent only when it is non-null.
                    mixpanel.people.identify(mixpanel.distinctId)
                    mixpanel.people.set("BM ID", user.id)
                    user.name?.let { mixpanel.people.set("\$name", user.name) }
                    user.email?.let { mixpanel.people.set("\$email", user.email) }
                    user.phone?.let { mixpanel.people.set("\$phone", user.phone) }
                    user.accountType?.let { mixpanel.people.set("Account Type", user.accountType ) }
                }

                JSONObject().apply {
                    // Source falls back to the fixed label when accountType is null, and New User
                    // comes from the server's isNew flag.
                    put("Source", user.accountType ?: "Desconocido")
                    put("New User", user.isNew)
                }.also {
                    mixpanelRepository.sendEvent("Login Completed", it)
                }

                // Called only after the analytics profile and the login event have been sent.
                onSuccess()
            },
            {
                // Failures of the sign-in request or of the database insert arrive here as their
                // localized message.
                onError(it.localizedMessage)
            }
        )
    }

    override fun updateUser(
        name: String?,
        email: String?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): Disposable {
        // Requires a loaded user with a public key, otherwise it throws before any request; a null
        // name or email is passed on as is.
        return this.sollezoCoreDataSource.updateUser(
                UpdateUserRequest(
                    this._user.value!!.publicKey!!,
                    name,
                    email
                )
            )
                .flatMapCompletable {
                    // onSuccess fires only after the returned user has been stored in memory and
                    // the database, and the callbacks are observed on the UI scheduler.
                    setUser(it)
                }
            .observeOn(schedulerProvider.ui())
            .subscribe(
            onSuccess,
            {
                onError(it.localizedMessage)
            }
        )
    }

    /**
     * Throws before any request if no user with a public key is loaded.
     */
    override fun getUserPurchases(onResponse: (ResponseHandler<List<UserPurchase>>) -> Unit): Disposable {
        return sollezoTicketDataSource
            .getUserPurchases(_user.value!!.publicKey!!)
            .map { userPurchases ->
                (teamID?.let {
                    // With teamID 5, only purchases whose event teamID is 5 are kept; with a null
                    // teamID the whole list passes through.
                    userPurchases.filter {
                        it.event.teamID == teamID
                    }
                } ?: userPurchases).also {
                    // The filtered list is cached inside map, before it reaches the subscriber, so
                    // memory holds the new orders even if the callback fails.
                    memoryService.setUserOrders(it)
                }
            }
            .with(schedulerProvider)
            .subscribe(
                { userPurchases ->
                    _purchases.value = userPurchases
                    onResponse(ResponseHandler(userPurchases))
                },
                {
                    it.printStackTrace()
                    onResponse(ResponseHandler(error = it.localizedMessage))
                }
            )
    }

    /**
     * Stores the returned balances in _balances before calling back; teamID is sent even when
     * null.
     */
    override fun getUserBalances(onResponse: (ResponseHandler<List<BMTeamBalance>>) -> Unit): Disposable {
        return sollezoCoreDataSource
            .getUserBalances(
                publicKey = _user.value!!.publicKey!!,
                teamId = teamID
            ).with(schedulerProvider)
            .subscribe(
                { balances ->
                    _balances.value = balances
                    onResponse(ResponseHandler(response = balances))
                },
                {
                    it.printStackTrace()
                    onResponse(ResponseHandler(error = it.localizedMessage))
                }
            )
    }

    override fun getUserStoreOrders(onResponse: (ResponseHandler<List<StoreOrder>>) -> Unit): Disposable {
        // Store orders are filtered in the callback and are neither cached nor kept in LiveData;
        // with storeId "7" only orders whose store id is "7" are returned.
        return storeOrdersDataSource
            .getUserStoreOrders(authorization = "Bearer ${_user.value!!.publicKey!!}")
            .with(schedulerProvider)
            .subscribe(
                { response ->
                    val storeOrders = if (storeId.isNotEmpty()) response.orders.filter {  storeId == it.store.id } else response.orders

                    onResponse(ResponseHandler(response = storeOrders))
                },
                {
                    it.printStackTrace()
                    onResponse(ResponseHandler(error = it.localizedMessage))
                }
            )
    }

    override fun linkPurchase(
        purchaseCode: String,
        barcode: String,
        onResponse: (ResponseHandler<Boolean>) -> Unit
    ): Disposable {
        // Links the purchase and then re-fetches the whole purchase list, so the cache and
        // LiveData reflect the server after linking.
        return sollezoTicketDataSource
            .linkPurchase(
                LinkPurchaseRequest(
                    userPublicKey = _user.value!!.publicKey!!,
                    barcode = barcode,
                    purchaseCode = purchaseCode
                )
            ).flatMap {
                sollezoTicketDataSource
                    .getUserPurchases(
                        _user.value!!.publicKey!!
                    )
            }.with(schedulerProvider)
            .subscribe(
                {
                    // Applies the same team filter as getUserPurchases before caching and
                    // publishing.
                    val userPurchases = teamID?.let { id ->
                        it.filter { it.event.teamID == id }
                    } ?: it
                    memoryService.setUserOrders(userPurchases)

                    _purchases.value = userPurchases
                    // The callback receives only true; the refreshed list is available through
                    // purchases.
                    onResponse(ResponseHandler(true))
                },
                {
                    val error: String
                    // For HTTP errors, the message is read from the error body, which can be
                    // consumed only once.
                    if (it is HttpException) {
                        val responseBody = it.response()?.errorBody()

                        // A missing or non-JSON error body falls back to the generic message
                        (try {
                            JSONObject(responseBody?.string())
                        } catch (e: Exception) {
                            null
                        }).let { json ->
                            error = try {
                                // The "error" field wins, then "message", then the fixed fallback;
                                // for example, a body holding only a message field yields that
                                // message.
                                json?.getString("error")
                            } catch (e: Exception) {
                                null
                            } ?: try {
                                json?.getString("message")
                            } catch (e: Exception) {
                                null
                            } ?: "Unknown error"
                        }
                    } else {
                        // Non-HTTP failures use the throwable's message, or the fallback when it
                        // is null.
                        error = it.message ?: "Unknown error"
                    }

                    onResponse(ResponseHandler(error = error))
                }
            )
    }

    override fun signOut(onSignedOut: (() -> Unit)?) {
        // The database row is cleared first. The in-memory user, cached orders, cards, balances and
        // Facebook login are reset only after that clear completes, and onSignedOut runs only after all of it.
        sollezoCoreDatabase.bmUserDao().clear().andThen(
                Completable.fromAction {
                    // postValue is valid from any thread, so these resets work whichever scheduler
                    // runs the action.
                    memoryService.setBmUser(null)
                    memoryService.setUserOrders(emptyList())
                    _purchases.postValue(emptyList())
                    _cards.postValue(emptyList())
                    _balances.postValue(emptyList())
                    LoginManager.getInstance().logOut()
                    AccountKit.logOut()
                }
            )
            .with(schedulerProvider)
            .subscribe {
            // The callback is optional and runs only when the clear and every reset have
            // completed.
            onSignedOut?.invoke()
        }
    }

    /**
     * Replaces _cards with the server's list before calling back; it needs a loaded user with a
     * public key.
     */
    override fun getUserCards(onResponse: (ResponseHandler<List<BMCard>>) -> Unit): Disposable =
        this.sollezoCoreDataSource
            .getUserCards(this._user.value!!.publicKey!!)
        .with(schedulerProvider)
        .subscribe (
            { cards ->
                this._cards.value = cards
                onResponse(ResponseHandler(cards))
            },
            {
                it.printStackTrace()
                onResponse(ResponseHandler(error = it.localizedMessage))
            }
        )

    /**
     * The server answers with the full card list, which replaces _cards rather than being appended
     * to it.
     */
    override fun saveCard(tokens: List<BMCardToken>, onResponse: (ResponseHandler<List<BMCard>>) -> Unit): Disposable =
        this.sollezoCoreDataSource
            .saveCard(
                SaveCardRequest(
                    this._user.value!!.publicKey!!,
                    tokens
                )
            )
            .with(schedulerProvider)
            .subscribe (
                { cards ->
                    this._cards.value = cards
                    onResponse(ResponseHandler(cards))
                },
                {
                    it.printStackTrace()
                    onResponse(ResponseHandler(error = it.localizedMessage))
                }
            )

    /**
     * Only the card's id is sent, and the remaining cards returned by the server replace _cards.
     */
    override fun deleteCard(card: BMCard, onResponse: (ResponseHandler<List<BMCard>>) -> Unit): Disposable =
        this.sollezoCoreDataSource
            .deleteCard(DeleteCardRequest(this._user.value!!.publicKey!!, card.id))
            .with(schedulerProvider)
            .subscribe (
                { cards ->
                    this._cards.value = cards
                    onResponse(ResponseHandler(cards))
                },
                {
                    it.printStackTrace()
                    onResponse(ResponseHandler(error = it.localizedMessage))
                }
            )

    /**
     * Needs no user key and updates no LiveData; the processors only reach the callback.
     */
    override fun getUserCardProcessors(onResponse: (ResponseHandler<List<BMCardProcessor>>) -> Unit): Disposable =
        this.sollezoCoreDataSource
            .getUserCardProcessors()
            .with(schedulerProvider)
            .subscribe (
                { processors ->
                    onResponse(ResponseHandler(processors))
                },
                {
                    it.printStackTrace()
                    onResponse(ResponseHandler(error = it.localizedMessage))
                }
            )
}
