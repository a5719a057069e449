/*
 * Declares the ticket backend's HTTP endpoints for Retrofit, and each call returns an RxJava
 * Single that emits one parsed response or an error. The endpoints cover listing events, loading
 * venue and section data (optionally in presale mode with a public key and promo code), fetching
 * presale tickets and transaction providers, reading, creating and deleting reservations, and
 * posting purchases to one endpoint per payment provider. Query parameters that default to null
 * are left out of the URL, so callers pass only the filters they need.
 */
package com.sollezo.tickets.datasources

import com.sollezo.core.models.BMBaseResponse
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

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

interface BMTicketDataSource  {

    /**
     * The bmlib parameter is sent as "Android" on every call unless a caller overrides it, while
     * teamID and search are omitted when null.
     */
    @GET("events")
    fun getEvents(
            @Query("teamID") teamID: String? = null,
            @Query("search") search: String? = null,
            @Query("bmlib") bmlib: String = "Android"
    ): Single<List<BMEvent>>

    /**
     * The nullable isPreSale is sent as true or false only when set, so leaving it null lets the
     * server apply its own default.
     */
    @GET("venue")
    fun getVenue(
            @Query("eventID") eventID: String,
            @Query("isPreSale") isPreSale: Boolean? = null,
            @Query("publicKey") publicKey: String? = null,
            @Query("promoCode") promoCode: String? = null
    ): Single<BMVenue>

    @GET("section")
    fun getSection(
            @Query("eventID") eventID: String,
            @Query("sectionID") sectionID: String,
            @Query("isPreSale") isPreSale: Boolean? = null,
            @Query("publicKey") publicKey: String? = null,
            @Query("promoCode") promoCode: String? = null
    ): Single<BMSection>

    @GET("presale")
    fun getPreSaleTickets(
            @Query("eventID") eventID: String,
            @Query("publicKey") publicKey: String? = null
    ): Single<List<PreSaleTicket>>

    /**
     * Both code and publicKey are non-null, so they always appear in the query string, and only
     * promoCode is optional.
     */
    @GET("providers")
    fun getTransactionProviders(
            @Query("code") code: String,
            @Query("publicKey") publicKey: String,
            @Query("promoCode") promoCode: String? = null
    ): Single<List<TransactionProvider>>

    /**
     * The nullable promoCode, providerID and useBalance are dropped from the query string when
     * null, so leaving them out of a call does not send them as empty values.
     */
    @GET("reservation")
    fun getReservation(
            @Query("code") code: String,
            @Query("publicKey") publicKey: String,
            @Query("promoCode") promoCode: String? = null,
            @Query("providerID") providerID: String? = null,
            @Query("useBalance") useBalance: Boolean? = null
    ): Single<Reservation>

    @POST("reservation")
    fun setOnlineReservation(
            @Body reservationBody: ReservationBody
    ): Single<Reservation>

    /**
     * Retrofit does not allow a body on its DELETE annotation, so the generic HTTP annotation with
     * hasBody set is used to send DeleteReservationBody as JSON.
     */
    @HTTP(method = "DELETE", path = "reservation", hasBody = true)
    fun deleteReservation(
            @Body deleteReservationBody: DeleteReservationBody
    ): Single<DeleteReservationResponse>

    /**
     * Every purchase endpoint takes the same PurchaseRequest and returns PurchaseResponse, and the
     * method a caller picks decides which provider path the request goes to.
     */
    @POST("bmpay")
    fun purchaseBMPay(
            @Body request: PurchaseRequest
    ): Single<PurchaseResponse>

    @POST("oxxopay")
    fun purchaseOxxoPay(
            @Body request: PurchaseRequest
    ): Single<PurchaseResponse>

    @POST("openpay")
    fun purchaseOpenpay(
            @Body request: PurchaseRequest
    ): Single<PurchaseResponse>

    @POST("openpay3ds")
    fun purchaseOpenpay3ds(
            @Body request: PurchaseRequest
    ): Single<PurchaseResponse>

    /**
     * Query names are sent exactly as written, so the mixed casing of paymentId and PayerID must
     * be kept as it is.
     */
    @GET("paypal/execute")
    fun executePaypalPurchase(
            @Query("operationID") operationID: Int,
            @Query("paymentId") paymentID: String,
            @Query("PayerID") payerID: String
    ): Single<PurchaseResponse>

    /**
     * Gson serializes the map as a flat JSON object with string values, for example mapOf("k" to
     * "v") becomes {"k":"v"}.
     */
    @POST("presale")
    fun addPreSaleTickets(@Body request: Map<String,String>): Single<BMBaseResponse>

    @POST("paypal")
    fun purchasePaypal(@Body request: PurchaseRequest): Single<PurchaseResponse>

    @POST("openpay/spei")
    fun purchaseOpenpaySpei(@Body request: PurchaseRequest): Single<PurchaseResponse>
}
