/*
 * Drives the Tickets tab of the main screen under Robolectric: the event list, buying from an
 * event, and pre-sale tickets. Each test builds MainActivity, switches its bottom navigation to
 * tickets, then taps a row button. Robolectric only records activities that a screen starts, so
 * each next screen is built by hand from the captured intent. That intent is what carries the
 * chosen event forward. Results go to the backend state, which the tests read back.
 */
package com.sollezo.tickets

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.sollezo.santossanluispotosi.ui.main.MainActivity
import com.sollezo.tickets.ui.presale.AddPreSaleTicketActivity
import com.sollezo.tickets.ui.presale.PreSaleActivity
import com.sollezo.tickets.ui.purchase.PurchaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest : TicketsTest() {

    /**
     * Setting selectedItemId acts like a tap on that tab. The activity is already created, started
     * and resumed, so the tickets list is shown at once.
     */
    private fun ticketsTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_tickets
        return main
    }

    /** The Tickets tab lists the events shown in the app; buy opens the purchase on that event's venue. */
    @Test
    fun ticketsTabListsEventsAndBuyOpensPurchase() {
        val main = ticketsTab()
        // row waits until a laid-out row holds the text, so this also waits for the events to
        // load.
        val event = row(main, R.id.rvEvents, "Santos vs Jaguares")
        // Only laid-out rows are searched; the base class's tall screen keeps every row laid out,
        // so a missing title means the event is not listed.
        assertFalse(hasText(main.findViewById<RecyclerView>(R.id.rvEvents), "Santos vs Águilas"))
        // The date as the app formats it, and the buy button in the app's primary colour.
        assertTrue(event.findViewById<TextView>(R.id.tvEventDate).text.matches(Regex("\\d{2} \\S+ \\d{4} {5}\\d{2}:\\d{2} hrs")))
        // The tint is read for the enabled state with 0 as the fallback, so a state with no colour
        // fails the comparison rather than matching.
        assertEquals(ContextCompat.getColor(main, R.color.bm_colorPrimary),
            event.findViewById<MaterialButton>(R.id.btnPurchase).backgroundTintList!!.getColorForState(intArrayOf(android.R.attr.state_enabled), 0))

        event.findViewById<View>(R.id.btnPurchase).performClick()
        // This pops the intent the click recorded; if nothing was started it is null and the next
        // line throws.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PurchaseActivity.REQUEST_CODE_PURCHASE, started.requestCode)
        // Built from the captured intent, so the purchase screen gets the event the list put in
        // its extras.
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, started.intent).setup().get()
        // The first dialog is the promotions offer; answer presses its negative button and returns
        // the message it showed.
        assertTrue(answer(purchase, positive = false).contains("promociones"))
        // Title and venue arrive asynchronously, so they are polled until both match.
        waitUntil { text(purchase, R.id.tvTitle) == "Santos vs Jaguares" && text(purchase, R.id.tvVenue) == "Arena Potosí" }
    }

    /** Pre-sale tickets of the signed-in user, adding one through the event's form, and buying with them. */
    @Test
    fun preSaleListAddAndBuy() {
        // Sign-in comes first, since the pre-sale tickets and the stored one later are tied to
        // user 1001.
        signIn()
        val main = ticketsTab()
        row(main, R.id.rvEvents, "Santos vs Lobos").findViewById<View>(R.id.btnPreSale).performClick()
        val preSale = Robolectric.buildActivity(PreSaleActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
            .setup().get()
        // The row showing seat B-5 must also show 3/4.
        assertTrue(hasText(row(preSale, R.id.rvPreSaleTickets, "B-5"), "3/4"))

        click(preSale, R.id.btnAdd)
        val addIntent = shadowOf(preSale).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddPreSaleTicketActivity::class.java, addIntent).setup().get()
        // With an empty text, row matches the first laid-out row that holds a TextView, which is
        // the first option row.
        val option = row(add, R.id.rvPreSaleOptions, "")
        assertEquals("Código de abono", option.findViewById<TextInputLayout>(R.id.tilOption).hint)
        option.findViewById<EditText>(R.id.tiOption).setText("ABONO-0001")
        click(add, R.id.btnAdd)
        // The add screen finishes itself once the backend has taken the ticket.
        waitUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(backend.state.preSaleTickets.any { it.get("barcode").asString == "ABONO-0001" && it.get("userId").asInt == 1001 })

        // Robolectric does not send results back, so the add screen's OK result is handed to
        // PreSaleActivity by hand; the list then shows the new row.
        shadowOf(preSale).receiveResult(addIntent, Activity.RESULT_OK, null)
        assertTrue(hasText(row(preSale, R.id.rvPreSaleTickets, "A-1"), "2/2"))

        click(preSale, R.id.btnContinue)
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, shadowOf(preSale).nextStartedActivityForResult.intent)
            .setup().get()
        declinePromotions(purchase)
        tapSectionOnMap(purchase, "GRAL-N")
        click(purchase, R.id.btnNext)
        // An unnumbered section opens at quantity 1.
        waitUntil { text(purchase, R.id.tvQuantity) == "1" }
        click(purchase, R.id.btnNext)
        // The provider list appears only after the reservation is made, so it is in the backend
        // from here on.
        row(purchase, R.id.rvProviders, "OXXO")
        // single() fails on zero or on more than one reservation, so the flow reserved exactly
        // once.
        val reservation = backend.state.reservations.single()
        assertTrue(reservation.get("isPreSale").asBoolean)
        assertEquals(1001, reservation.get("userId").asInt)
    }
}
