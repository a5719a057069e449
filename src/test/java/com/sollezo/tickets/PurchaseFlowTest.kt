/*
 * Runs the whole purchase flow of PurchaseActivity under Robolectric in three tests. One pays in
 * cash with seat extras, the wallet and a promo code. One picks numbered seats and uses saved
 * cards. One is a new account whose card payment goes through 3-D Secure. Each test signs in,
 * starts the purchase for an event id, and steps through the screens with the base-class helpers.
 * Those helpers wait for each view or dialog before acting. The tests then compare what the screen
 * shows with the purchase, card, user and transaction records the backend kept.
 */
package com.sollezo.tickets

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.sollezo.tickets.ui.purchase.PurchaseActivity
import com.sollezo.tickets.ui.purchase.TransactionProviderAdapter
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Calendar

/** The purchase flow along its real paths, from the venue to the payment result. */
@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest : TicketsTest() {

    /**
     * This is the two-digit year after the current one, used as the card expiry year so the date
     * stays in the future. For example, in 2025 it is 26 and the expiry typed is "1226".
     */
    private val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100

    private fun fillCard(a: PurchaseActivity, holder: String, number: String, expiry: String, cvv: String) {
        // The card form's fragment is added asynchronously, so the fields are only set once the
        // number field exists.
        waitUntil { a.findViewById<View?>(R.id.tiCardNumber) != null }
        a.findViewById<EditText>(R.id.tiCardHolder).setText(holder)
        a.findViewById<EditText>(R.id.tiCardNumber).setText(number)
        a.findViewById<EditText>(R.id.tiExpiration).setText(expiry)
        a.findViewById<EditText>(R.id.tiCvv).setText(cvv)
    }

    /**
     * The safe-call chain counts a view that is not there yet as not shown. The helper waits until
     * the text passes the condition and returns that text.
     */
    private fun shown(a: PurchaseActivity, id: Int, condition: (String) -> Boolean): String {
        waitUntil { a.findViewById<TextView?>(id)?.text?.toString()?.let(condition) == true }
        return text(a, id)
    }

    /** Zones list → unnumbered section (quantity) → seat extras → OXXO with wallet balance and promo code → the OXXO slip. */
    @Test
    fun unnumberedSectionWithExtrasPaidAtOxxo() {
        signIn()
        val a = startPurchase("104")
        declinePromotions(a)
        // The menu action opens the zones list used instead of the map.
        click(a, R.id.ivMenuAction)
        row(a, R.id.rvZones, "General Norte").performClick()
        shown(a, R.id.tvSection) { it == "General Norte" }
        // One ticket in this zone costs $180.00.
        assertEquals("$180.00", text(a, R.id.tvPurchaseTotal))

        click(a, R.id.btnNext)
        shown(a, R.id.tvQuantity) { it == "1" }
        click(a, R.id.btnAddSeat)
        assertEquals("2", text(a, R.id.tvQuantity))
        // Two tickets cost 2 × 180 = 360.
        assertEquals("$360.00", text(a, R.id.tvPurchaseTotal))
        click(a, R.id.btnNext)
        // The two seats give four extra fields.
        val extras = a.findViewById<RecyclerView>(R.id.rvSeatExtras).also { rv -> waitUntil { rv.childCount == 4 } }
        fun extra(i: Int) = extras.getChildAt(i)
        click(a, R.id.btnNext)                             // empty fields are flagged; the flow stays here
        // All four must show an error before any is filled.
        waitUntil { (0 until 4).all { extra(it).findViewById<TextInputLayout>(R.id.tilExtra).error != null } }
        (0 until 4).forEach {
            // Fields whose hint ends in "Edad" get the age "9"; the others get a name. The two
            // tickets later carry age "9" each.
            val age = extra(it).findViewById<TextInputLayout>(R.id.tilExtra).hint.toString().endsWith("Edad")
            extra(it).findViewById<EditText>(R.id.tiExtra).setText(if (age) "9" else "Niño $it")
        }
        click(a, R.id.btnNext)
        // row waits for the provider list, which also means the reservation is in place.
        val oxxo = row(a, R.id.rvProviders, "Pago en efectivo OXXO")
        val providers = a.findViewById<RecyclerView>(R.id.rvProviders).adapter as TransactionProviderAdapter
        providers.providers = providers.providers.toList()  // replaced: the tapped row has no position yet
        oxxo.performClick()
        // The list is looked up again because replacing the providers rebinds its rows.
        row(a, R.id.rvProviders, "Pago en efectivo OXXO").performClick()
        // The countdown starts when a provider is chosen, so it reads 9:5x here.
        assertTrue(text(a, R.id.tvTimer).matches(Regex("9:5\\d")))

        assertTrue(answer(a).contains("$150.00"))           // wallet offer: "Aplicar"
        click(a, R.id.btnAddPromoCode)
        answer(a, "ESTUDIANTE")
        // The promo button shows the code once the backend has applied it.
        shown(a, R.id.btnAddPromoCode) { it == "ESTUDIANTE" }
        shown(a, R.id.tvPurchaseTotal) { it == "$156.64" } // (288 + fee 18.64) - 150 of the wallet

        click(a, R.id.btnNext)
        answer(a)                                          // email prompt, kept as it is
        // The payment reference is polled until it appears, then its prefix is checked.
        assertTrue(shown(a, R.id.tvReference) { it.isNotEmpty() }.startsWith("9300"))
        assertEquals("$156.64", text(a, R.id.tvAmount))
        // The countdown is cleared once the slip is shown.
        assertEquals("", text(a, R.id.tvTimer))
        val purchase = purchasesOf(1001).last()
        assertEquals("conekta-oxxo-pay", purchase.get("provider").asString)
        assertEquals(listOf("9", "9"), purchase.getAsJsonArray("tickets").map { it.asJsonObject.getAsJsonObject("extras").get("age").asString })
        // The wallet use is stored as a transaction of −150.
        assertEquals(-150.0, backend.state.transactions.last().get("amount").asDouble, 0.001)

        // The slip cannot be saved where a file stands in for the folder: the error shows.
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A plain file named Sollezo is put where the app's folder under Pictures would go, so the
        // slip's folder cannot be made. Pictures itself is created first.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sollezo").apply { parentFile!!.mkdirs(); writeText("") }
        // On the slip screen, the next button saves the slip.
        click(a, R.id.btnNext)
        assertTrue(errorShown(a).contains("Sollezo"))
    }

    /** A promotion → seats on the map → card form (save card; unpaid, then accepted) → saved cards: delete, select with CVV → summary. */
    @Test
    fun numberedSeatsPaidWithSavedCard() {
        signIn()
        val a = startPurchase("101")
        answer(a)                                          // the promotions offer: "VER"
        // Picking SANTOS2X1 applies that promotion to the prices that follow.
        row(a, R.id.rvPromotions, "SANTOS2X1").performClick()
        click(a, R.id.btnNext)
        tapSectionOnMap(a, "PREF-101")
        assertEquals("Preferente 101", text(a, R.id.tvSection))
        // The struck original price and the promo price stand apart in the bottom bar.
        waitUntil { a.findViewById<View>(R.id.tvOriginalPrice).isShown }
        // The total must start to the right of where the struck price ends, so the two never
        // overlap.
        assertTrue(a.findViewById<View>(R.id.tvPurchaseTotal).left > a.findViewById<View>(R.id.tvOriginalPrice).right)
        click(a, R.id.btnNext)
        val map = seatMap(a)
        // The map's selection ends as B-3 and B-4; B-1 is dropped by the Z-1 call and B-5 is
        // removed.
        map.selectSeat("B-1")
        map.selectSeat("Z-1")      // not a seat of this section: clears the selection
        map.selectSeat("B-3")
        map.selectSeat("B-4")
        map.selectSeat("B-5")
        map.removeSeat("B-5")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))  // the removed seat's label shows, then hides
        // After the delay, the seat label still holds the removed seat's code.
        assertEquals("B-5", text(a, R.id.tvSeatCode))
        click(a, R.id.btnNext)
        val card = row(a, R.id.rvProviders, "Tarjeta de crédito o débito")
        // The reservation made on leaving the map holds only the two seats still selected.
        assertEquals(setOf("B-3", "B-4"), backend.state.reservations.single().getAsJsonArray("seats").map { it.asJsonObject.get("code").asString }.toSet())
        // The saved cards load through the session, so they must be there before the card list is
        // opened.
        waitUntil { session.cards.value != null }
        card.performClick()
        // The user's saved card ending in 1111 is listed.
        row(a, R.id.rvCards, "**** **** **** 1111")
        click(a, R.id.btnAddCard)
        fillCard(a, "ANA LOPEZ", "4242424242424242", "12$nextYear", "123")
        assertTrue(a.findViewById<CheckBox>(R.id.cbSaveCard).isChecked)
        // acceptCards has not been called yet, so the card is refused and the error dialog shows.
        click(a, R.id.btnPurchase)
        assertEquals("The payment service did not accept the card", errorShown(a))

        // From now on, cards are turned into a token named after their last four digits.
        acceptCards()
        click(a, R.id.btnPurchase)
        answer(a, positive = false)                        // wallet offer: "Ahora no"
        shown(a, R.id.tvPaymentInfo) { it.contains("**** **** **** 4242") }
        // The user now has the saved card ending in 1111 plus the new one ending in 4242.
        assertEquals(2, backend.state.cards.count { it.get("userId").asInt == 1001 })

        // Back returns from the payment info to the card list.
        a.onBackPressed()
        row(a, R.id.rvCards, "4242").performClick()         // selected, then deleted: continue waits for another
        row(a, R.id.rvCards, "4242").findViewById<View>(R.id.btnDeleteCard).performClick()
        // The delete confirmation ends with the card's last four digits.
        assertTrue(answer(a).endsWith("4242"))
        waitUntil { backend.state.cards.count { it.get("userId").asInt == 1001 } == 1 }
        waitUntil { !hasText(a.findViewById(R.id.rvCards), "4242") }
        // Deleting the selected card clears the selection, so Next stays disabled until another
        // card is chosen.
        assertFalse(a.findViewById<View>(R.id.btnNext).isEnabled)
        row(a, R.id.rvCards, "1111").performClick()
        click(a, R.id.btnNext)
        // A saved card needs its CVV again, typed into a prompt.
        answer(a, "321")                                   // CVV
        answer(a, positive = false)
        shown(a, R.id.tvPaymentInfo) { it.contains("**** **** **** 1111") }
        // The commission row is taken before leaving the summary, so it can be checked against the
        // stored purchase.
        val commission = row(a, R.id.rvPurchaseDetails, "Comisión")
        click(a, R.id.btnNext)
        answer(a)

        // The purchase code shows once the payment is done.
        val code = shown(a, R.id.tvPurchaseCode) { it.isNotEmpty() }
        val purchase = purchasesOf(1001).last()
        assertEquals(code, purchase.get("reservation").asString)
        assertEquals("openpay-api", purchase.get("provider").asString)
        assertEquals(setOf("B-3", "B-4"), purchase.getAsJsonArray("tickets").map { it.asJsonObject.get("seatCode").asString }.toSet())
        val subtotal = purchase.getAsJsonArray("tickets").sumOf { it.asJsonObject.get("subtotal").asDouble }
        // The fee is the amount minus the sum of the ticket subtotals. For example, 318.64 − 300
        // shows "$18.64".
        assertTrue(hasText(commission, "$%.2f".format(purchase.get("amount").asDouble - subtotal)))  // the fee charged
        // The activity finishes with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    /**
     * A new account: card entry without saving, name and email prompts; the charge is above the bank's 3-D Secure
     * amount (providerErrorCode 3005), so the app switches to openpay3ds and the web payment page finishes it.
     */
    @Test
    fun newUserCardPaymentThrough3DSecure() {
        signIn("fb-token-new-user")
        val a = startPurchase("101")
        declinePromotions(a)
        tapSectionOnMap(a, "CAN-N")
        a.findViewById<View>(R.id.btnNext).performClick()  // and back before the section's seats arrive
        a.onBackPressed()
        // This applies the back press at once, before the late seat answer arrives.
        a.supportFragmentManager.executePendingTransactions()
        // The wait lets the first request's seats arrive after the screen has gone back, so the
        // late answer is handled off-screen.
        waitUntil { ViewModelProvider(a).get(PurchaseViewModel::class.java).sectionWithSeats.value != null }
        tapSectionOnMap(a, "CAN-N")
        click(a, R.id.btnNext)
        val map = seatMap(a)
        // All four seats are picked, which makes the charge high enough for 3-D Secure.
        listOf("A-1", "A-2", "A-3", "A-4").forEach { map.selectSeat(it) }
        click(a, R.id.btnNext)
        row(a, R.id.rvProviders, "Tarjeta de crédito o débito").performClick()
        fillCard(a, "NUEVO USUARIO", "4111111111111111", "12$nextYear", "123")
        // A new account does not save the card by default.
        assertFalse(a.findViewById<CheckBox>(R.id.cbSaveCard).isChecked)
        acceptCards()
        click(a, R.id.btnPurchase)
        shown(a, R.id.tvPaymentInfo) { it.contains("**** **** **** 1111") }

        click(a, R.id.btnNext)
        answer(a, "Nuevo Usuario")                         // name prompt
        answer(a, "nuevo@mail.example")                    // email prompt
        // The 3-D Secure page counts as reached once the WebView has been given a URL.
        waitUntil { a.findViewById<WebView?>(R.id.wbPayPal)?.let { shadowOf(it).lastLoadedUrl } != null }
        val web = a.findViewById<WebView>(R.id.wbPayPal)
        // The newest user is the account this token created; it must now carry the name and email
        // typed in.
        val user = backend.state.users.last()
        assertEquals("Nuevo Usuario", user.get("name").asString)
        assertEquals("nuevo@mail.example", user.get("email").asString)

        val page = shadowOf(web).lastLoadedUrl
        // The backend's approve link is called directly with redirects off, so the redirect target
        // can be read from Location.
        val approve = URL("$page/approve").openConnection() as HttpURLConnection
        approve.instanceFollowRedirects = false
        val location = approve.getHeaderField("Location")
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand.
        shadowOf(web).webViewClient.onPageFinished(web, page)
        // The app takes over the redirect itself, which completes the payment.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, location))

        val code = shown(a, R.id.tvPurchaseCode) { it.isNotEmpty() }
        // single() checks that the new account has exactly one purchase.
        val purchase = purchasesOf(user.get("id").asInt).single()
        assertEquals(code, purchase.get("reservation").asString)
        assertEquals("openpay-3ds", purchase.get("provider").asString)
        // There is one ticket for each of the four seats.
        assertEquals(4, purchase.getAsJsonArray("tickets").size())
    }
}
