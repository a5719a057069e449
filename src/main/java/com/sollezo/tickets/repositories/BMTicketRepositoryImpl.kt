/*
 * Wraps the ticketing data source's RxJava calls so results reach callers through LiveData or
 * ResponseHandler callbacks. Most methods pass a Single from BMTicketDataSource through the
 * private executeService extension, which applies the scheduler provider, turns success or failure
 * into a ResponseHandler and returns the Disposable to the caller. The pre-sale methods first read
 * the stored user from the core database to get its public key, then call the data source.
 * purchaseOpenPay subscribes by itself, so that one provider error code can start a 3D Secure
 * callback instead of reporting an error.
 */
package com.sollezo.tickets.repositories

import androidx.lifecycle.MutableLiveData

import com.sollezo.core.db.SollezoCoreDatabase
import com.sollezo.core.extensions.with
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.tickets.datasources.BMTicketDataSource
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
import io.reactivex.disposables.Disposable

import org.json.JSONException
import org.json.JSONObject

import com.google.gson.JsonSyntaxException

import retrofit2.HttpException

/**
 * teamID is read only by getEvents and defaults to null.
 */
class BMTicketRepositoryImpl(
        private val teamID: String? = null,
        private val schedulerProvider: SchedulerProvider,
        private val bmTicketDataSource: BMTicketDataSource,
        private val bmCoreDb: SollezoCoreDatabase) : BMTicketRepository {

    /**
     * Only the first component of the ResponseHandler is read, so on failure the LiveData receives
     * null and the error text is dropped. Events whose showInApp is zero or below are filtered
     * out.
     */
    override fun getEvents(liveData: MutableLiveData<List<BMEvent>>, search: String?) =
            bmTicketDataSource.getEvents(teamID, search).executeService { (events) ->
                liveData.value = events?.filter { it.showInApp > 0 }
            }

    /**
     * flatMap makes the data source call wait for the stored user, because the request needs that
     * user's publicKey.
     */
    override fun getPreSaleTickets(liveData: MutableLiveData<List<PreSaleTicket>>, eventID: String) =
            bmCoreDb.bmUserDao().getUserRx().flatMap {
                // The stored user's publicKey is passed as the request's key.
                bmTicketDataSource.getPreSaleTickets(eventID, it.publicKey)
            }.executeService { (tickets) ->
                liveData.value = tickets
            }

    override fun addPreSaleTickets(options: Map<String, String>, onResponse: (handler: ResponseHandler<String>) -> Unit) =
            bmCoreDb.bmUserDao().getUserRx().flatMap {
                // The caller's map is copied before publicKey is added, so their options stay
                // unchanged. A null key throws inside flatMap, so executeService reports it as an
                // error.
                val body = options.toMutableMap().also { map ->
                    map["publicKey"] = it.publicKey!!
                }
                // The caller receives only the response's message field, not the whole response
                // object.
                bmTicketDataSource.addPreSaleTickets(body)
            }.executeService { (data, error) ->
                onResponse(ResponseHandler(data?.message, error))
            }

    /**
     * Argument order differs between the two signatures: this method takes publicKey before
     * isPreSale, but the data source takes isPreSale first.
     */
    override fun getVenue(eventID: String, publicKey: String?, isPreSale: Boolean, promoCode: String?, onResponse: (ResponseHandler<BMVenue>) -> Unit) =
            bmTicketDataSource.getVenue(eventID, isPreSale, publicKey, promoCode).executeService(onResponse)

    override fun getSection(eventID: String, sectionID: String, publicKey: String?, isPreSale: Boolean, promoCode: String?, onResponse: (ResponseHandler<BMSection>) -> Unit) =
            bmTicketDataSource.getSection(eventID, sectionID, isPreSale, publicKey, promoCode).executeService { (section, error) ->
                section?.seats?.forEach {
                    // Only an available value of 0 gives gray; any other value, negative ones
                    // included, gives green. For example, seats with available 0, 1 and 5 get
                    // gray, green and green.
                    it.color = when (it.available) {
                        0 -> "#CCC"
                        else -> "#8BC34A"
                    }
                }
                // The handler is still sent when the section is null, and error then carries the
                // failure text.
                onResponse(ResponseHandler(section, error))
            }

    override fun getReservation(code: String, publicKey: String, promoCode: String?, providerID: String?, useBalance: Boolean, onResponse: (ResponseHandler<Reservation>) -> Unit) =
            bmTicketDataSource.getReservation(code, publicKey, promoCode, providerID, useBalance).executeService(onResponse)

    override fun setReservation(reservation: ReservationBody, onResponse: (ResponseHandler<Reservation>) -> Unit) =
            bmTicketDataSource.setOnlineReservation(reservation).executeService(onResponse)

    override fun deleteReservation(deleteReservationBody: DeleteReservationBody, onResponse: (ResponseHandler<DeleteReservationResponse>) -> Unit) =
            bmTicketDataSource.deleteReservation(deleteReservationBody).executeService(onResponse)

    override fun getTransactionProviders(code: String, publicKey: String, promoCode: String?, onResponse: (ResponseHandler<List<TransactionProvider>>) -> Unit) =
            bmTicketDataSource.getTransactionProviders(code, publicKey, promoCode).executeService(onResponse)

    override fun purchaseOxxoPay(request: PurchaseRequest, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) =
            bmTicketDataSource.purchaseOxxoPay(request).executeService(onResponse)

    override fun purchasePayPal(request: PurchaseRequest, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) =
            bmTicketDataSource.purchasePaypal(request).executeService(onResponse)

    override fun purchaseOpenPay(request: PurchaseRequest, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit, callTo3ds: () -> Unit) =
            bmTicketDataSource.purchaseOpenpay(request).with(schedulerProvider).subscribe({ response ->
                onResponse(ResponseHandler(response))
            }, { e ->
                e.printStackTrace()
                // Errors are read here instead of in executeService, so the providerErrorCode
                // field can be inspected.
                if (e is HttpException) {
                    // If the error body cannot be parsed, an empty object is used instead, and
                    // both lookups below fall back to their defaults.
                    val errorJson = try { JSONObject(e.response()?.errorBody()?.string()) } catch (je: JSONException) { JSONObject() }
                    // If the body has no error field, the exception's own message is reported.
                    val error = errorJson.optString("error", e.localizedMessage)
                    // A missing code reads as 0, which sends the flow to the ordinary error path.
                    val openPayErrorCode = errorJson.optInt("providerErrorCode", 0)
                    // The provider asks for a 3D Secure authentication
                    if (openPayErrorCode == 3005) {
                        // onResponse is not called on this path; only callTo3ds runs, and it gets
                        // no arguments.
                        callTo3ds()
                    } else {
                        onResponse(ResponseHandler(error = error))
                    }
                } else {
                    // Non-HTTP failures, such as a connection error, report the exception's
                    // message.
                    onResponse(ResponseHandler(error = e.localizedMessage))
                }
            })

    override fun purchaseOpenPay3ds(request: PurchaseRequest, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) =
            bmTicketDataSource.purchaseOpenpay3ds(request).executeService(onResponse)

    override fun purchaseOpenPaySpei(request: PurchaseRequest, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) =
            bmTicketDataSource.purchaseOpenpaySpei(request).executeService(onResponse)

    override fun purchaseBMPay(request: PurchaseRequest, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) =
            bmTicketDataSource.purchaseBMPay(request).executeService(onResponse)

    override fun executePayPalPurchase(operationID: Int, paymentId: String, payerID: String, onResponse: (ResponseHandler<PurchaseResponse>) -> Unit) =
            bmTicketDataSource.executePaypalPurchase(operationID, paymentId, payerID).executeService(onResponse)

    /**
     * Subscribes on the repository's schedulers and reports every result through one callback.
     * HttpException and JsonSyntaxException are read as below; any other error, such as a failed
     * connection, reaches onResponse with its own message.
     */
    private fun <T : Any?> Single<T>.executeService(onResponse: (response: ResponseHandler<T>) -> Unit): Disposable {
        return this.with(schedulerProvider).subscribe({
            // A successful value is wrapped as the handler's data, with no error set.
            onResponse(ResponseHandler(it))
        }, {
            it.printStackTrace()
            // An HTTP error is reported here once. It is not a JsonSyntaxException, so the else-if
            // guard below skips it. For example, a 404 with body {"error":"Not found"} reports
            // "Not found".
            if (it is HttpException) {
                val error = try {
                    // The server's message is read from the "error" field of the error body; a body
                    // without one gives null, so the exception's own message is reported.
                    val errorJson = JSONObject(it.response()?.errorBody()?.string())
                    errorJson.optString("error", null)
                } catch (e: JSONException) {
                    // If the body cannot be parsed as JSON, error is null and the exception's own
                    // message is used instead.
                    null
                }
                onResponse(ResponseHandler(error = error ?: it.localizedMessage))
            }
            if (it is JsonSyntaxException) {
                // A Gson parse failure of a response body is reported with this fixed text, not
                // the exception message.
                onResponse(ResponseHandler(error = "Error 505"))
            } else if (it !is HttpException) {
                // All remaining error types fall through to their own localized message.
                onResponse(ResponseHandler(error = it.localizedMessage))
            }
        })
    }
}
