/*
 * Drives one ticket purchase, keeping venue, section, seats, reservation, payment provider and
 * card data in LiveData for screens to observe. The expected order is getVenue, then section and
 * seat selection, then setReservation, getTransactionProviders and getReservation to price the
 * hold, an optional saveCard, and finally purchase. purchase builds one PurchaseRequest and
 * dispatches it by the selected provider's identifier. Repository replies arrive through callbacks
 * as ResponseHandler values. Many steps read earlier state with !!, so each one needs the steps
 * before it to have filled venue, section, reservation, provider and the user's public key.
 */
package com.sollezo.tickets.viewmodels

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.core.datasources.SollezoCoreDataSource
import com.sollezo.core.datasources.SaveCardRequest
import com.sollezo.core.models.BMCard
import com.sollezo.core.models.BMCardProcessor
import com.sollezo.core.models.BMCardToken
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.repositories.SessionRepository
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.tickets.models.BMCardInfo
import com.sollezo.tickets.models.BMPromotion
import com.sollezo.tickets.models.BMSeat
import com.sollezo.tickets.models.BMSection
import com.sollezo.tickets.models.BMVenue
import com.sollezo.tickets.models.BMZone
import com.sollezo.tickets.models.DeleteReservationBody
import com.sollezo.tickets.models.PurchaseInput
import com.sollezo.tickets.models.PurchaseRequest
import com.sollezo.tickets.models.PurchaseResponse
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.models.Reservation
import com.sollezo.tickets.models.ReservationBody
import com.sollezo.tickets.models.TransactionProvider
import com.sollezo.tickets.repositories.BMTicketRepository
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import mx.openpay.android.Openpay
import mx.openpay.android.OperationCallBack
import mx.openpay.android.OperationResult
import mx.openpay.android.exceptions.OpenpayServiceException
import mx.openpay.android.exceptions.ServiceUnavailableException
import mx.openpay.android.model.Card
import mx.openpay.android.model.Token
import org.json.JSONObject

/**
 * Each instance covers one purchase for the event in purchaseInput. Its eventID and isPreSale feed
 * the repository calls, and isDevelopment is passed inverted as the third argument of every
 * Openpay constructor here.
 */
class PurchaseViewModel(
    private val mixpanelRepository: MixpanelRepository,
    private val ticketRepository: BMTicketRepository,
    private val sessionRepository: SessionRepository,
    private val bmDataSource: SollezoCoreDataSource,
    val teamName: String,
    private val isDevelopment: Boolean,
    private val purchaseInput: PurchaseInput
) : RxViewModel() {

    /**
     * Public and writable: getVenue and saveCard advance it, and screens may also set it directly.
     */
    val purchaseStep = MutableLiveData<PurchaseStep>()
    /**
     * Replaced as a whole rather than changed field by field; init, setPromotion and
     * getReservation each emit a new PurchaseUIController.
     */
    val uiController = MutableLiveData<PurchaseUIController>()
    val venue: LiveData<BMVenue>
        get() = _venue

    private val _venue = MutableLiveData<BMVenue>()
    private val _section = MutableLiveData<BMSection>()
    /**
     * Holds the section as returned by getSectionWithSeats, separate from _section, which holds
     * whatever setSection was given.
     */
    private val _sectionWithSeats = MutableLiveData<BMSection>()

    val section: LiveData<BMSection>
        get() = _section

    val sectionWithSeats: LiveData<BMSection>
        get() = _sectionWithSeats

    /**
     * Numbered seats picked by the user. init sets it to an empty list so that addSeat and
     * removeSeat, which copy it through a null-safe call, have a list to copy.
     */
    private val _seats = MutableLiveData<List<BMSeat>>()

    val seats: LiveData<List<BMSeat>>
        get() = _seats

    private val _reservation = MutableLiveData<Reservation>()

    val reservation: LiveData<Reservation>
        get() = _reservation

    private val _cardProcessors = MutableLiveData<List<BMCardProcessor>>()

    val cardProcessors: LiveData<List<BMCardProcessor>>
        get() = _cardProcessors

    private val _providers = MutableLiveData<List<TransactionProvider>>()

    val providers: LiveData<List<TransactionProvider>>
        get() = _providers

    private val _selectedProvider = MutableLiveData<TransactionProvider>()

    val selectedProvider: LiveData<TransactionProvider>
        get() = _selectedProvider

    /**
     * Count for sections without numbered seats, kept between 1 and the section cap by
     * addUnnumberedSeat and removeUnnumberedSeat.
     */
    private val _unnumberedSeatsQuantity = MutableLiveData<Int>()

    val unnumberedSeatsQuantity: LiveData<Int>
        get() = _unnumberedSeatsQuantity

    private val _cardInfo = MutableLiveData<BMCardInfo>()

    /**
     * Chosen promotion. Once set, its code is sent by getVenue, setReservation,
     * getTransactionProviders and getReservation, and getVenue stops offering the promo dialog.
     */
    private var promotion: BMPromotion? = null

    /**
     * Backed by _unnumberedSeatsQuantity, so every assignment is also emitted to
     * unnumberedSeatsQuantity observers.
     */
    var quantity: Int?
        get() = _unnumberedSeatsQuantity.value
        set(value) {
            _unnumberedSeatsQuantity.value = value
        }

    /**
     * Saved card chosen for payment. When it is non-null, purchase takes the token and cvv from
     * here instead of from cardInfo and token.
     */
    var selectedCard: BMCard? = null

    /**
     * Sent unchanged as the extras of every PurchaseRequest; clearExtras resets it to null.
     */
    var extras: Map<Int, Map<String, String>>? = null

    /**
     * A null value is sent as false by both getReservation and purchase.
     */
    var useBalance: Boolean? = null

    /**
     * Token for a card that was not saved. purchase reads it for the openpay identifiers when
     * selectedCard is null; no method in this class assigns it.
     */
    var token: String? = null

    /**
     * CVV for selectedCard, set by saveCard from the entered card data.
     */
    var cvv: String? = null

    val cardInfo: LiveData<BMCardInfo>
        get() = _cardInfo

    init {
        uiController.value = PurchaseUIController(null, null, null, null, false, null, false)
        _seats.value = listOf()
    }

    fun getPublicKey(): String? {
        // Null when no user is signed in; most callers below apply !!, so they throw
        // NullPointerException in that case.
        return sessionRepository.user.value?.publicKey
    }

    fun getVenue(onResponse: ((ResponseHandler<BMVenue>) -> Unit)? = null) {
        launch {
            // The public key is sent only for pre-sale events; regular events send null.
            val publicKey: String? = if (purchaseInput.isPreSale) {
                getPublicKey()
            } else {
                null
            }
            ticketRepository.getVenue(
                purchaseInput.eventID,
                publicKey,
                purchaseInput.isPreSale,
                promotion?.code
            ) { (venue, error) ->
                if (venue != null) {
                    _venue.value = venue
                    // A venue with promotions shows the promo dialog first, unless a promotion is
                    // already chosen. The first call with promos goes to PromoDialog, and after
                    // setPromotion a repeated getVenue goes straight to Venue.
                    if (promotion == null && venue.promos.isNotEmpty()) {
                        purchaseStep.value = PurchaseStep.PromoDialog
                    } else {
                        purchaseStep.value = PurchaseStep.Venue
                    }
                }
                // Called whether or not the venue loaded, with both the venue and the error passed
                // through.
                onResponse?.invoke(ResponseHandler(venue, error))
            }
        }
    }

    fun setPromotion(promotion: BMPromotion) {
        this.promotion = promotion
        // Emits a fresh controller whose last argument is true, where init passes false; the
        // promotion only takes effect on later repository calls.
        this.uiController.value = PurchaseUIController(null, null, null, null, null, null, true)
    }

    fun clearVenue() {
        _venue.value = null
    }

    fun getSectionWithSeats(sectionID: String, onResponse: (ResponseHandler<BMSection>) -> Unit) {
        launch {
            val publicKey: String? = if (purchaseInput.isPreSale) {
                getPublicKey()
            } else {
                null
            }
            ticketRepository.getSection(
                purchaseInput.eventID,
                sectionID,
                publicKey,
                purchaseInput.isPreSale
            ) { (section, error) ->
                if (section != null) {
                    // On success the section is stored and onResponse gets it. An error calls
                    // onResponse separately, so a reply carrying both would call it twice, and a
                    // reply carrying neither would not call it at all.
                    _sectionWithSeats.value = section
                    onResponse(ResponseHandler(section))
                }
                if (error != null) {
                    onResponse(ResponseHandler(error = error))
                }
            }
        }
    }

    fun setSection(section: BMSection?) {
        _section.value = section
    }

    fun getSectionZone(section: BMSection): BMZone? {
        // Finds the zone whose id equals the section's zoneID; null when no venue is loaded or no
        // zone matches.
        return _venue.value?.zones?.firstOrNull {
            it.id == section.zoneID
        }
    }

    fun getSectionByCode(sectionCode: String): BMSection? {
        // Searches the sections of all zones in zone order and returns the first whose code
        // matches, or null.
        return _venue.value?.zones?.flatMap { it.sections }?.firstOrNull {
            it.code == sectionCode
        }
    }

    fun clearSectionWithSeats() {
        _sectionWithSeats.value = null
    }

    fun clearSeats() {
        _seats.value = listOf()
    }

    fun clearExtras() {
        this.extras = null
    }

    fun setReservation(onResponse: (ResponseHandler<Reservation>) -> Unit) {
        // Builds an analytics payload before reserving; venue and section must already be set,
        // because their values are read with !!.
        val purchaseAttemptInfo = JSONObject().apply {
            put("Event ID", purchaseInput.eventID)
            put("Event Name", venue.value!!.event?.name)
            put("Section ID", section.value!!.sectionID)
            put("Section Name", section.value!!.name)
            // Numbered seats take priority over the unnumbered count: three picked seats send 3,
            // while an empty seat list sends quantity instead.
            put("Seats Quantity", seats.value?.takeIf { it.isNotEmpty() }?.size ?: quantity)
        }
        mixpanelRepository.sendEvent("Seats Selected", purchaseAttemptInfo)

        launch {
            // Needs the user's public key and an eventID that parses as an Int, since toInt throws
            // NumberFormatException otherwise. Both quantity and the seat id list are sent as they
            // stand.
            ticketRepository.setReservation(
                ReservationBody(
                    getPublicKey()!!,
                    purchaseInput.eventID.toInt(),
                    section.value!!.sectionID,
                    quantity,
                    promotion?.code,
                    seats.value?.map { it.id },
                    purchaseInput.isPreSale
                )
            ) { (reservation, error) ->
                if (reservation != null) {
                    // postValue hands the update to the main thread, so reservation.value may
                    // still hold the old value when onResponse runs just below.
                    _reservation.postValue(reservation)
                }

                onResponse(ResponseHandler(reservation, error))
            }
        }
    }

    fun getReservation(
        promoCode: String? = null,
        onResponse: (ResponseHandler<Reservation>) -> Unit
    ) {
        launch {
            // Requires a reservation code from setReservation. The stored promotion's code takes
            // precedence over promoCode, and a null useBalance is sent as false.
            ticketRepository.getReservation(
                reservation.value?.code!!,
                getPublicKey()!!,
                promotion?.code ?: promoCode,
                selectedProvider.value?.id,
                useBalance ?: false
            ) { (reservation, error) ->
                if (reservation != null) {
                    // A promo that leaves both bonus and subtotal at zero makes the order free.
                    // The "bmpay" provider is selected, its total is set to 0 on the shared
                    // provider object, and the UI shows "$0.00". If no "bmpay" provider is loaded,
                    // uiController is left as it was.
                    if (reservation.promo != null && reservation.bonus == 0F && reservation.subtotal == 0F) {
                        providers.value?.firstOrNull { provider -> provider.identifier == "bmpay" }
                            ?.let {
                                _selectedProvider.postValue(it)
                                it.total = 0F
                                uiController.value =
                                    PurchaseUIController(null, null, null, String.format("$%.2f", 0f))
                            }
                    } else {
                        // Otherwise the total is shown with two decimals, so 150.5 becomes
                        // "$150.50".
                        uiController.value =
                            PurchaseUIController(null, null, null, String.format("$%.2f", reservation.total))
                    }
                    _reservation.postValue(reservation)
                }
                onResponse(ResponseHandler(reservation, error))
            }
        }
    }

    fun deleteReservation(onComplete: (() -> Unit)?) {
        launch {
            // Needs the public key, a reservation code and a non-null seat list, which init
            // guarantees; seat IDs are sent as strings.
            ticketRepository.deleteReservation(
                DeleteReservationBody(
                    getPublicKey()!!,
                    reservation.value?.code!!,
                    seats.value!!.map { it.id.toString() }
                )
            ) { (response, _) ->
                if (response != null) {
                    // The reservation is cleared only when the call returns a response, but
                    // onComplete runs in both cases.
                    _reservation.value = null
                }
                onComplete?.invoke()
            }
        }
    }

    fun getTransactionProviders(code: String, onResponse: (ResponseHandler<List<TransactionProvider>>) -> Unit) {
        // The card processors are needed before a card can be saved.
        getCardPaymentProcessors()
        launch {
            // The result is stored even when it is null, so a failed call clears any providers
            // loaded earlier.
            ticketRepository.getTransactionProviders(code, getPublicKey()!!, promotion?.code) { (providers, error) ->
                _providers.value = providers
                onResponse(ResponseHandler(providers, error))
            }
        }
    }

    fun clearTransactionProviders() {
        _providers.value = null
    }

    fun setTransactionProvider(transactionProvider: TransactionProvider) {
        _selectedProvider.value = transactionProvider
    }

    fun clearSelectedProvider() {
        _selectedProvider.value = null
    }

    fun addSeat(seat: BMSeat) {
        // Emits a new copy of the list rather than mutating the current one, so observers get a
        // fresh instance each time; a null list would stay null.
        _seats.value = _seats.value?.toMutableList()?.apply { add(seat) }
    }

    fun removeSeat(seat: BMSeat) {
        // remove drops only the first seat equal to the argument. A seat that is not in the list
        // leaves the contents unchanged, but a new list is still emitted.
        _seats.value = _seats.value?.toMutableList()?.apply { remove(seat) }
    }

    fun addUnnumberedSeat() {
        // Adds one seat up to the section cap, which is the smaller of availability and max. With
        // availability 10, max 4 and quantity 4, the result is min(4, 5) = 4. With no section set
        // the cap is 0, so quantity becomes 0.
        quantity =
            minOf((section.value?.run { minOf(availability, max) } ?: 0), (quantity ?: 0) + 1)
    }

    fun removeUnnumberedSeat() {
        // Never goes below 1: a quantity of 1 stays 1, and a null quantity becomes maxOf(1, -1) =
        // 1.
        quantity = maxOf(1, (quantity ?: 0) - 1)
    }

    fun updateCardInfo(cardInfo: BMCardInfo) {
        // Merges field by field: a non-null field in cardInfo replaces the stored one and a null
        // field keeps it, so entering the holder first and the number later leaves both set. Only
        // clearCardInfo can drop the stored values.
        val currentCardInfo = this._cardInfo.value
        this._cardInfo.value = BMCardInfo(
            holder = cardInfo.holder ?: currentCardInfo?.holder,
            number = cardInfo.number ?: currentCardInfo?.number,
            expiration = cardInfo.expiration ?: currentCardInfo?.expiration,
            cvv = cardInfo.cvv ?: currentCardInfo?.cvv
        )
    }

    fun clearCardInfo() {
        this._cardInfo.value = null
    }

    fun saveCard(
        context: Context,
        cardInfo: BMCardInfo,
        onResponse: (ResponseHandler<List<BMCard>>) -> Unit
    ) {
        launch {
            // generateTokens runs now on the calling thread, so the device collector setup happens
            // here; the token requests themselves start only when the chain is subscribed on the
            // io scheduler.
            generateTokens(context, cardInfo)
                .flatMap {
                    // All tokens go out together in one save request; a failed token request fails
                    // the zip, and the save is skipped.
                    bmDataSource.saveCard(SaveCardRequest(getPublicKey()!!, it))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { cards ->
                        sessionRepository.setUserCards(cards)
                        // The saved card is found by matching the last four digits of the entered
                        // number; if none matches, selectedCard becomes null. Setting Confirmation
                        // moves the flow on.
                        this.selectedCard =
                            cards.firstOrNull { it.cardNumber.takeLast(4) == cardInfo.number?.takeLast(4) }
                        this.cvv = cardInfo.cvv
                        purchaseStep.value = PurchaseStep.Confirmation
                        onResponse(ResponseHandler(cards))
                    },
                    {
                        // Openpay service errors report their description, and service-unavailable
                        // errors report their message or an empty string. Any other error uses its
                        // message or the fixed fallback text.
                        var errorDescription = it.message ?: "Error al tratar de crear tarjeta"
                        if (it is OpenpayServiceException) {
                            errorDescription = it.description
                        } else if (it is ServiceUnavailableException) {
                            errorDescription = it.message ?: ""
                        }
                        onResponse(ResponseHandler(error = errorDescription))
                    }
                )
        }
    }

    private fun generateTokens(context: Context, cardInfo: BMCardInfo): Single<List<BMCardToken>> {
        // Card processors come from getCardPaymentProcessors, which getTransactionProviders
        // starts; until they arrive this list is empty and no tokens are requested.
        val cardProcessors = this.cardProcessors.value ?: listOf()
        val singles = mutableListOf<Single<BMCardToken>>()
        for (cardProcessor in cardProcessors) {
            // Only the two openpay identifiers produce a token; other processors are skipped. Each
            // openpay processor gets its own client built from its config, with missing keys read
            // as empty strings, and its own device session.
            when (cardProcessor.identifier) {
                "openpay-api", "openpay-3ds" -> {
                    val merchantID =
                        (cardProcessor.config?.get("merchantID") as? String) ?: ""
                    val publicKey =
                        (cardProcessor.config?.get("publicKey") as? String) ?: ""
                    val openPay =
                        Openpay(merchantID, publicKey, !isDevelopment)
                    // context must be an Activity, or the cast throws ClassCastException.
                    val deviceSessionID = openPay.deviceCollectorDefaultImpl.setup(context as Activity)
                    singles.add(
                        generateOpenPayCardToken(
                            deviceSessionID,
                            openPay,
                            cardProcessor,
                            cardInfo
                        )
                    )
                }
                else -> {
                }
            }
        }
        // zip waits for every token and fails as soon as any one fails; CardTokenCollector turns
        // the results into a list in processor order.
        return Single.zip(singles, CardTokenCollector)
    }

    private fun generateOpenPayCardToken(
        deviceSessionId: String,
        openPay: Openpay,
        cardProcessor: BMCardProcessor,
        cardInfo: BMCardInfo
    ): Single<BMCardToken> {
        // Wraps the callback-based createToken in a Single; the card is built and the request sent
        // only when the Single is subscribed.
        return Single.create<Pair<Token, String>> {
            val card = Card().apply {
                holderName = cardInfo.holder
                cardNumber = cardInfo.number
                expirationMonth = cardInfo.expirationMonth
                expirationYear = cardInfo.expirationYear
                cvv2 = cardInfo.cvv
            }

            openPay.createToken(
                card,
                object : OperationCallBack<Token> {
                    override fun onSuccess(result: OperationResult<Token>?) {
                        // Pairs the token with the device session so that both reach the
                        // BMCardToken built below.
                        it.onSuccess(Pair(result!!.result, deviceSessionId))
                    }

                    override fun onCommunicationError(error: ServiceUnavailableException?) {
                        // Unlike onError, tryOnError does not route the error to the global RxJava
                        // handler when the subscriber has already disposed.
                        it.tryOnError(error!!)
                    }

                    override fun onError(error: OpenpayServiceException?) {
                        it.tryOnError(error!!)
                    }
                }
            )
        }.map {
            // Maps the pair into a BMCardToken made of the processor id, the token id and the
            // device session id.
            BMCardToken(
                cardProcessor.id,
                it.first.id,
                it.second
            )
        }
    }

    fun createOpenpayToken(
        transactionProvider: TransactionProvider,
        onResponse: (ResponseHandler<String>) -> Unit,
        onOpenPayError: (Throwable) -> Unit
    ) {
        // Reads the card from cardInfo rather than from an argument, so updateCardInfo must have
        // filled it; missing config keys become empty strings.
        val merchantID = transactionProvider.config["merchantID"] ?: ""
        val publicKey = transactionProvider.config["publicKey"] ?: ""
        val openPay = Openpay(merchantID, publicKey, !isDevelopment)
        val card = Card().apply {
            holderName = cardInfo.value?.holder
            cardNumber = cardInfo.value?.number
            expirationMonth = cardInfo.value?.expirationMonth
            expirationYear = cardInfo.value?.expirationYear
            cvv2 = cardInfo.value?.cvv
        }
        openPay.createToken(
            card,
            object : OperationCallBack<Token> {
                override fun onSuccess(token: OperationResult<Token>) {
                    // Only the token id is passed on; both failure callbacks go to onOpenPayError
                    // instead of onResponse.
                    onResponse(ResponseHandler(token.result.id))
                }

                override fun onCommunicationError(e: ServiceUnavailableException?) {
                    onOpenPayError(e!!)
                }

                override fun onError(e: OpenpayServiceException?) {
                    onOpenPayError(e!!)
                }
            }
        )
    }

    fun purchase(context: Context, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) {
        // The analytics event is sent before any of the !! reads below, so it is recorded even
        // when the request cannot be built.
        val purchaseAttemptInfo = JSONObject().apply {
            put("Event ID", purchaseInput.eventID)
            put("Event Name", venue.value?.event?.name)
            put("Reservation ID", reservation.value?.id)
            put("Payment Provider Name", selectedProvider.value?.identifier)
            put("Payment Provider ID", selectedProvider.value?.id)
        }
        mixpanelRepository.sendEvent("Purchase Intended", purchaseAttemptInfo)

        // Requires the public key, a reservation and a selected provider whose id parses as an
        // Int. The promo code comes from the reservation, not from promotion.
        val purchaseRequest = PurchaseRequest(
            getPublicKey()!!,
            reservation.value!!.code,
            selectedProvider.value!!.id.toInt(),
            "Android V3 - $teamName",
            null,
            null,
            null,
            null,
            null,
            extras,
            purchaseInput.isPreSale,
            reservation.value?.promo?.code,
            useBalance ?: false
        )
        when (selectedProvider.value?.identifier) {
            "openpay-api", "openpay-3ds" -> {
                // A saved card pays with its stored token for the selected provider and the cvv
                // kept by saveCard; a new card uses the cvv from cardInfo and the token property.
                if (this.selectedCard != null) {
                    purchaseRequest.apply {
                        cvv2 = cvv
                        token =
                            selectedCard?.tokens?.firstOrNull { selectedProvider.value?.identifier == it.processor?.identifier }?.token
                    }
                } else {
                    purchaseRequest.apply {
                        cvv2 = cardInfo.value?.cvv
                        token = this@PurchaseViewModel.token
                    }
                }
                val openPay = selectedProvider.value.run {
                    Openpay(
                        this?.config?.get("merchantID") ?: "",
                        this?.config?.get("publicKey") ?: "",
                        !isDevelopment
                    )
                }
                // Both openpay identifiers need a fresh device session from a client built with
                // the selected provider's config; context must be an Activity.
                purchaseRequest.deviceSessionID = openPay.deviceCollectorDefaultImpl.setup(context as Activity)
            }
            else -> {
                // Do nothing
            }
        }
        when (selectedProvider.value?.identifier) {
            "paypal-api", "paypal-plus", "openpay-3ds" -> {
                // Only these three identifiers get return addresses for success and error.
                purchaseRequest.urlOK = "https://payments.example/purchase/success"
                purchaseRequest.urlKO = "https://payments.example/purchase/error"
            }
            else -> {
                // Do nothing
            }
        }
        // A fully discounted reservation is charged through the "bmpay" provider
        if ((reservation.value?.subtotal ?: 0F) <= 0) {
            // Only the providerID in the request is switched to "bmpay". The branch below still
            // picks the repository call by selectedProvider, which getReservation sets to "bmpay"
            // in the free case.
            if (reservation.value?.promo != null) {
                providers.value?.firstOrNull { provider -> provider.identifier == "bmpay" }
                    ?.let {
                        purchaseRequest.providerID = it.id.toInt()
                    }
            }
        }
        // Dispatches by the selected provider's identifier; an identifier not listed here sends
        // nothing and never calls onResponse.
        when (selectedProvider.value?.identifier) {
            "openpay-api" -> {
                // Retries the purchase through the "openpay-3ds" provider
                ticketRepository.purchaseOpenPay(purchaseRequest, onResponse) {
                    // The lambda given to purchaseOpenPay makes "openpay-3ds" the selected
                    // provider. It gives the request that provider's id, a new device session and
                    // the return addresses. If no "openpay-3ds" provider is loaded, the lambda
                    // does nothing.
                    providers.value?.firstOrNull { it.identifier == "openpay-3ds" }?.let { provider ->
                        setTransactionProvider(provider)

                        val merchantID = provider.config["merchantID"] ?: ""
                        val publicKey = provider.config["publicKey"] ?: ""
                        val openPay3Ds = Openpay(merchantID, publicKey, !isDevelopment)

                        purchaseRequest.providerID = provider.id.toInt()
                        purchaseRequest.deviceSessionID =
                            openPay3Ds.deviceCollectorDefaultImpl.setup(context as Activity)
                        purchaseRequest.urlOK = "https://payments.example/purchase/success"
                        purchaseRequest.urlKO = "https://payments.example/purchase/error"

                        // A saved card reuses its stored token for the 3DS processor; otherwise a
                        // new token is created from cardInfo before purchaseOpenPay3ds is called.
                        if (this@PurchaseViewModel.selectedCard != null) {
                            purchaseRequest.token =
                                this@PurchaseViewModel.selectedCard!!.tokens.firstOrNull { it.processor?.identifier == provider.identifier }?.token
                            ticketRepository.purchaseOpenPay3ds(purchaseRequest, onResponse)
                        } else {
                            // Token failures reach onResponse only as an Openpay service
                            // exception's description or a service-unavailable message. An
                            // unavailable error without a message, or any other throwable,
                            // produces no response.
                            this.createOpenpayToken(
                                provider,
                                { (data, error) ->
                                    if (data != null) {
                                        purchaseRequest.token = data
                                        ticketRepository.purchaseOpenPay3ds(
                                            purchaseRequest,
                                            onResponse
                                        )
                                    }
                                    if (error != null) {
                                        onResponse(ResponseHandler(error = error))
                                    }
                                },
                                {
                                    (it as? OpenpayServiceException)?.run {
                                        onResponse(ResponseHandler(error = this.description))
                                    }
                                    (it as? ServiceUnavailableException)?.run {
                                        this.message?.let {
                                            onResponse(ResponseHandler(error = it))
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
            "openpay-3ds" -> {
                ticketRepository.purchaseOpenPay3ds(purchaseRequest, onResponse)
            }
            "conekta-oxxo-pay" -> {
                ticketRepository.purchaseOxxoPay(purchaseRequest, onResponse)
            }
            "bmpay" -> {
                ticketRepository.purchaseBMPay(purchaseRequest, onResponse)
            }
            "paypal-api", "paypal-plus" -> {
                ticketRepository.purchasePayPal(purchaseRequest, onResponse)
            }
            "openpay-spei" -> {
                ticketRepository.purchaseOpenPaySpei(purchaseRequest, onResponse)
            }
            else -> {
                // Do nothing
            }
        }
    }

    fun executePayPalPlus(
        operationID: Int,
        paymentID: String,
        payerID: String,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ) {
        launch {
            // Passes the operation, payment and payer IDs straight to the repository, which
            // reports back through onResponse.
            ticketRepository.executePayPalPurchase(
                operationID,
                paymentID,
                payerID,
                onResponse
            )
        }
    }

    private fun getCardPaymentProcessors() {
        launch {
            sessionRepository.getUserCardProcessors { handler ->
                handler.response?.let {
                    // Only a non-null response is posted, so a failed fetch keeps the earlier
                    // processors. Because postValue is asynchronous, a saveCard started right
                    // after getTransactionProviders may still see the old list.
                    _cardProcessors.postValue(it)
                }
            }
        }
    }
}
