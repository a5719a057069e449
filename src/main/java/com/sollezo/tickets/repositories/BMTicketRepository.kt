/*
 * Declares the ticketing data-access contract: events, venue and section layouts, pre-sale
 * tickets, reservations, payment providers and purchases through several payment methods. Every
 * method returns an RxJava Disposable, which the caller keeps so it can cancel the pending work.
 * Results come back either through a MutableLiveData the caller passes in or through an onResponse
 * callback that receives a ResponseHandler.
 */
package com.sollezo.tickets.repositories

import androidx.lifecycle.MutableLiveData
import com.sollezo.core.models.ResponseHandler
import com.sollezo.tickets.models.BMEvent
import com.sollezo.tickets.models.BMSection
import com.sollezo.tickets.models.BMVenue
import com.sollezo.tickets.models.DeleteReservationBody
import com.sollezo.tickets.models.DeleteReservationResponse
import com.sollezo.tickets.models.PreSaleTicket
import com.sollezo.tickets.models.PurchaseRequest
import com.sollezo.tickets.models.PurchaseResponse
import com.sollezo.tickets.models.Reservation
import com.sollezo.tickets.models.ReservationBody
import com.sollezo.tickets.models.TransactionProvider
import io.reactivex.disposables.Disposable

/**
 * Default argument values declared here apply to every implementation, because Kotlin forbids an
 * overriding function from redeclaring them, so a default can only be changed by editing this
 * interface.
 */
interface BMTicketRepository {
    fun getEvents(liveData: MutableLiveData<List<BMEvent>>, search: String? = null): Disposable
    /**
     * publicKey, isPreSale and promoCode default to null, false and null, so a venue can be
     * requested by event ID alone; getSection takes the same three options.
     */
    fun getVenue(
        eventID: String,
        publicKey: String? = null,
        isPreSale: Boolean = false,
        promoCode: String? = null,
        onResponse: (ResponseHandler<BMVenue>) -> Unit
    ): Disposable

    fun getSection(
        eventID: String,
        sectionID: String,
        publicKey: String? = null,
        isPreSale: Boolean = false,
        promoCode: String? = null,
        onResponse: (ResponseHandler<BMSection>) -> Unit
    ): Disposable

    fun getPreSaleTickets(liveData: MutableLiveData<List<PreSaleTicket>>, eventID: String): Disposable

    fun addPreSaleTickets(options: Map<String, String>, onResponse: (ResponseHandler<String>) -> Unit): Disposable

    fun setReservation(reservation: ReservationBody, onResponse: (ResponseHandler<Reservation>) -> Unit): Disposable
    /**
     * Only code and publicKey are required; promoCode, providerID and useBalance default to null,
     * null and false.
     */
    fun getReservation(
        code: String,
        publicKey: String,
        promoCode: String? = null,
        providerID: String? = null,
        useBalance: Boolean = false,
        onResponse: (ResponseHandler<Reservation>) -> Unit
    ): Disposable

    fun deleteReservation(
        deleteReservationBody: DeleteReservationBody,
        onResponse: (ResponseHandler<DeleteReservationResponse>) -> Unit
    ): Disposable

    fun getTransactionProviders(
        code: String,
        publicKey: String,
        promoCode: String? = null,
        onResponse: (ResponseHandler<List<TransactionProvider>>) -> Unit
    ): Disposable

    fun purchaseBMPay(
        request: PurchaseRequest,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ): Disposable

    /**
     * Unlike the other purchase methods, this one takes a second callback, callTo3ds, alongside
     * onResponse.
     */
    fun purchaseOpenPay(
        request: PurchaseRequest,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit,
        callTo3ds: () -> Unit
    ): Disposable

    fun purchaseOpenPay3ds(
        request: PurchaseRequest,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ): Disposable

    fun purchaseOpenPaySpei(
        request: PurchaseRequest,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ): Disposable

    fun purchaseOxxoPay(
        request: PurchaseRequest,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ): Disposable

    fun purchasePayPal(
        request: PurchaseRequest,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ): Disposable

    /**
     * Takes an operation ID plus a payment ID and payer ID instead of a PurchaseRequest.
     */
    fun executePayPalPurchase(
        operationID: Int,
        paymentId: String,
        payerID: String,
        onResponse: (ResponseHandler<PurchaseResponse>) -> Unit
    ): Disposable

}
