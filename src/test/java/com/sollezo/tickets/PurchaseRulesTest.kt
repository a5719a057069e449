/*
 * Checks purchase rules of the tickets repository and PurchaseActivity under Robolectric. It
 * covers how service errors become messages, the switch to 3-D Secure, card form validation,
 * observers after the confirmation view is made again, and the reservation countdown. Repository
 * calls answer through a ResponseHandler callback, and result turns that into a return value once
 * it arrives. reserveGeneral is the shared setup: it signs in, reserves one ticket in an
 * unnumbered section, and stops on the payment providers.
 */
package com.sollezo.tickets

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonSyntaxException
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.tickets.datasources.BMTicketDataSource
import com.sollezo.tickets.models.BMVenue
import com.sollezo.tickets.models.PurchaseRequest
import com.sollezo.tickets.models.PurchaseResponse
import com.sollezo.tickets.models.Reservation
import com.sollezo.tickets.models.ReservationBody
import com.sollezo.tickets.repositories.BMTicketRepository
import com.sollezo.tickets.repositories.BMTicketRepositoryImpl
import com.sollezo.tickets.ui.purchase.PurchaseActivity
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest : TicketsTest() {

    /**
     * The callback only stores the handler; the test waits until one arrives and returns it.
     */
    private fun <T> result(call: ((ResponseHandler<T>) -> Unit) -> Unit): ResponseHandler<T> {
        var r: ResponseHandler<T>? = null
        call { r = it }
        waitUntil { r != null }
        return r!!
    }

    /** Signed in, an unnumbered section reserved, on the payment providers. */
    private fun reserveGeneral(token: String = "fb-token-ana"): PurchaseActivity {
        signIn(token)
        val a = startPurchase("101")
        declinePromotions(a)
        tapSectionOnMap(a, "GRAL-N")
        click(a, R.id.btnNext)
        // The quantity step shows 1 once the section is loaded; only then does Next reserve.
        waitUntil { text(a, R.id.tvQuantity) == "1" }
        click(a, R.id.btnNext)
        return a
    }

    /** executeService's error bodies, and purchaseOpenPay: providerErrorCode 3005 switches to 3-D Secure, other codes are errors. */
    @Test
    fun serviceErrorsAndThe3DSecureSwitch() {
        // Repositories are taken from the Koin container the app set up.
        val koin = StandAloneContext.getKoin()
        val repo: BMTicketRepository = koin.get()
        // An unknown event gives the error text from the backend's answer.
        assertEquals("El evento no existe", result<BMVenue> { repo.getVenue("999", null, false, null, it) }.error)

        val ana = "pk_ana_5f2c9e1a"
        // This reserves four seats for the user's public key, outside any screen.
        val body = ReservationBody(ana, 101, 11, seatIDs = listOf(11001, 11002, 11003, 11004))
        val reservation = result<Reservation> { repo.setReservation(body, it) }.response!!
        // The CVV is two digits, which the backend refuses.
        val request = PurchaseRequest(ana, reservation.code, 1, token = "tok_test_4242", cvv2 = "12")
        var switched = false
        // The last argument runs only when the 3-D Secure switch is needed.
        val badCvv = result<PurchaseResponse> { repo.purchaseOpenPay(request, it) { switched = true } }
        assertEquals("El código de seguridad de la tarjeta no es válido", badCvv.error)
        assertFalse(switched)
        // The same request object is reused with a three-digit CVV.
        request.cvv2 = "123"
        var answered = false
        // Here the backend answers with providerErrorCode 3005, so only the switch callback runs
        // and the handler is never called.
        repo.purchaseOpenPay(request, { answered = true }) { switched = true }
        waitUntil { switched }
        assertFalse(answered)

        // Every method of this data source is a proxy that returns Single.error(e), so any
        // repository call fails with e. The other dependencies still come from Koin.
        fun failing(e: Throwable) = BMTicketRepositoryImpl(null, koin.get(),
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BMTicketDataSource::class.java)) { _, _, _ -> Single.error<Any>(e) }
                as BMTicketDataSource, koin.get())
        // This builds a Retrofit HttpException with the given status, content type and body.
        fun httpError(code: Int, type: String, text: String) =
            HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.parse(type), text)))
        val html = httpError(502, "text/html", "<html>Bad gateway</html>")
        // An HTML body has no error text to read, so the exception's own message is shown.
        assertEquals(html.localizedMessage, result<BMVenue> { failing(html).getVenue("101", null, false, null, it) }.error)
        val noErrorField = httpError(500, "application/json", "{\"status\":500}")
        // A JSON body without an error field falls back to the exception's message in the same
        // way.
        assertEquals(noErrorField.localizedMessage, result<BMVenue> { failing(noErrorField).getVenue("101", null, false, null, it) }.error)
        // A body that cannot be parsed gives the fixed text "Error 505".
        assertEquals("Error 505", result<BMVenue> { failing(JsonSyntaxException("x")).getVenue("101", null, false, null, it) }.error)
        val offline = IOException("Sin conexión")          // no HTTP answer at all
        assertEquals("Sin conexión", result<BMVenue> { failing(offline).getVenue("101", null, false, null, it) }.error)
        // A network failure with no HTTP answer passes its own message through, for purchases as
        // well as venues.
        assertEquals("Sin conexión", result<PurchaseResponse> { failing(offline).purchaseOpenPay(request, it) {} }.error)
    }

    /** CardFragment / BMCardInfo: holder, 16-digit number, MM/YY expiry not past, 3-digit CVV; a valid card goes on to Openpay. */
    @Test
    fun cardFormValidation() {
        val a = reserveGeneral("fb-token-card-rules")
        row(a, R.id.rvProviders, "Tarjeta de crédito o débito").performClick()
        // The card form is added asynchronously, so the test waits for the expiry field.
        waitUntil { a.findViewById<View?>(R.id.tiExpiration) != null }
        fun field(id: Int) = a.findViewById<EditText>(id)
        fun error(id: Int) = a.findViewById<TextInputLayout>(id).error?.toString()

        field(R.id.tiExpiration).setText("1a3")
        // The expiry field drops non-digits, so "1a3" becomes "13".
        assertEquals("13", field(R.id.tiExpiration).text.toString())
        field(R.id.tiExpiration).setText("13999")
        // It keeps four digits and puts a slash after the month, so "13999" becomes "13/99".
        assertEquals("13/99", field(R.id.tiExpiration).text.toString())
        // This number has 15 digits, one short.
        field(R.id.tiCardNumber).setText("424242424242424")
        field(R.id.tiCvv).setText("12")
        click(a, R.id.btnPurchase)
        // With every field wrong, Purchase flags all four at once.
        assertEquals("Ingrese el nombre", error(R.id.tilCardHolder))
        assertEquals("La longitud del número de su tarjeta debe ser de 16 dígitos", error(R.id.tilCardNumber))
        assertEquals("Ingrese una fecha de expiración válida", error(R.id.tilExpiration))
        assertEquals("Ingrese los 3 dígitos al reverso de su tarjeta", error(R.id.tilCvv))

        val now = Calendar.getInstance()
        val yy = now.get(Calendar.YEAR) % 100
        field(R.id.tiCardHolder).setText("ANA LOPEZ")
        field(R.id.tiCardNumber).setText("4242424242424242")
        field(R.id.tiCvv).setText("123")
        // December of last year is already past. For example, in 2025 the test types "1224".
        field(R.id.tiExpiration).setText("12%02d".format(yy - 1))
        click(a, R.id.btnPurchase)
        assertNull(error(R.id.tilCardHolder))
        assertNull(error(R.id.tilCardNumber))
        assertNull(error(R.id.tilCvv))
        // Once the other fields are fixed, only the expiry error remains.
        assertEquals("Ingrese una fecha de expiración válida", error(R.id.tilExpiration))

        // The current month of the current year is still valid. For example, in March 2025 the
        // test types "0325".
        field(R.id.tiExpiration).setText("%02d%02d".format(now.get(Calendar.MONTH) + 1, yy))
        click(a, R.id.btnPurchase)
        assertNull(error(R.id.tilExpiration))
        // The form passes, and the card reaches Openpay, which refuses it because no tokenizer is
        // set.
        assertEquals("The payment service did not accept the card", errorShown(a))
    }

    /** The confirmation's view made again while the fragment stays: its observers do not pile up. */
    @Test
    fun confirmationViewMadeAgain() {
        val a = reserveGeneral()
        row(a, R.id.rvProviders, "Pago en efectivo OXXO").performClick()
        answer(a, positive = false)                          // wallet: "Ahora no"
        click(a, R.id.btnAddPromoCode)
        answer(a, "ESTUDIANTE")
        waitUntil { text(a, R.id.btnAddPromoCode) == "ESTUDIANTE" }
        val fm = a.supportFragmentManager
        val confirmation = fm.findFragmentById(R.id.purchaseContainer)!!
        // Detaching and attaching destroys and rebuilds the fragment's view while the same
        // fragment instance stays.
        fm.beginTransaction().detach(confirmation).commitNow()
        fm.beginTransaction().attach(confirmation).commitNow()
        // This counts the analytics events recorded for an added promo code.
        fun promoEvents() = StandAloneContext.getKoin().get<MixpanelRepository>().mixpanel.events.count { it.name == "Promo Code Added" }
        val before = promoEvents()
        click(a, R.id.btnAddPromoCode)
        answer(a, "CORTESIA")                                // free: the provider becomes bmpay
        waitUntil { text(a, R.id.tvPaymentInfo).contains("SIN COSTO") }
        assertEquals(before + 2, promoEvents())              // the held reservation for the new provider, then the new one
    }

    /** The reservation countdown: a second reservation emission restarts it at normal speed; expiry ends the flow. */
    @Test
    fun reservationCountdown() {
        backend.state.tickets.getAsJsonObject("settings").addProperty("holdMinutes", 1)
        val a = reserveGeneral()
        row(a, R.id.rvProviders, "Pago en efectivo OXXO").performClick()
        // With the hold set to one minute, the countdown starts at 0:5x.
        assertTrue(text(a, R.id.tvTimer).matches(Regex("0:5\\d")))
        answer(a)                                            // wallet "Aplicar": the reservation is fetched again
        // The wallet is in use once its balance line shows.
        waitUntil { a.findViewById<View>(R.id.tvBalanceInfo).visibility == View.VISIBLE }

        // This turns m:ss into seconds; for example, "0:47" gives 47.
        fun seconds() = text(a, R.id.tvTimer).split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        val before = seconds()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Five seconds of main-looper time take exactly five seconds off, so a single timer is
        // running.
        assertEquals(before - 5, seconds())
        assertFalse(a.isFinishing)
        // Sixty more seconds pass the hold's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(a.isFinishing)
        // When the hold expires, the activity finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
