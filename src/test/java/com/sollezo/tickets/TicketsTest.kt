package com.sollezo.tickets

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.sollezo.AppTest
import com.sollezo.core.repositories.SessionRepository
import com.sollezo.core.ui.dialogs.BMGenericDialogFragment
import com.sollezo.core.ui.dialogs.SollezoDialogFragment
import com.sollezo.tickets.models.PurchaseInput
import com.sollezo.tickets.ui.purchase.PurchaseActivity
import com.sollezo.tickets.ui.purchase.SectionFragment
import com.sollezo.tickets.ui.purchase.VenueFragment
import io.reactivex.plugins.RxJavaPlugins
import mx.openpay.android.Openpay
import mx.openpay.android.model.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Helpers for driving the tickets screens as a user would. A tall screen keeps every list row laid out. */
@Config(qualifiers = "w400dp-h1800dp")
abstract class TicketsTest : AppTest() {

    val session: SessionRepository get() = StandAloneContext.getKoin().get()

    /** Errors that reach no subscriber: on a device each one crashes the app. */
    private val undelivered = mutableListOf<Throwable>()

    @Before
    fun catchUndeliveredErrors() {
        RxJavaPlugins.setErrorHandler { undelivered.add(it) }
    }

    @After
    fun resetOpenpay() {
        Openpay.tokenizer = null
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(emptyList<Throwable>(), undelivered)
    }

    /** The payment service's answer once the card is paid for: a token made from the card. */
    fun acceptCards() {
        Openpay.tokenizer = { card -> Token("tok_test_" + card.cardNumber!!.takeLast(4)) }
    }

    /** Signs in through the app's session code with a Facebook token the backend knows (or a new one). */
    fun signIn(token: String = "fb-token-ana") {
        var error: String? = null
        var done = false
        session.user.observeForever { }
        session.signIn(token, "FACEBOOK", { done = true }, { error = it; done = true })
        waitUntil { done }
        assertNull(error)
        waitUntil { session.user.value?.publicKey != null }
    }

    fun startPurchase(eventID: String, preSale: Boolean = false): PurchaseActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PurchaseActivity::class.java)
            .putExtra("PURCHASE_INPUT", PurchaseInput(eventID, preSale))
        return Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
    }

    fun hasText(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text.toString().contains(text)
        is ViewGroup -> (0 until v.childCount).any { hasText(v.getChildAt(it), text) }
        else -> false
    }

    /** The laid-out row of a list that shows the text (waits for it). */
    fun row(a: FragmentActivity, listId: Int, text: String): View {
        var found: View? = null
        waitUntil {
            val rv = a.findViewById<RecyclerView?>(listId)
            found = rv?.let { (0 until it.childCount).map { i -> it.getChildAt(i) }.firstOrNull { hasText(it, text) } }
            found != null
        }
        return found!!
    }

    fun text(a: FragmentActivity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun click(a: FragmentActivity, id: Int) {
        waitUntil { a.findViewById<View?>(id)?.let { it.isEnabled && it.isShown } == true }
        a.findViewById<View>(id).performClick()
        waitUntil { true }
    }

    /** The open alert/input dialog (BMGenericDialogFragment), once shown. */
    fun alert(a: FragmentActivity): View {
        waitUntil { (a.supportFragmentManager.findFragmentByTag(BMGenericDialogFragment.TAG)?.view) != null }
        return a.supportFragmentManager.findFragmentByTag(BMGenericDialogFragment.TAG)!!.view!!
    }

    /** Answers the open alert: types the input (if any), then presses the positive or negative button. */
    fun answer(a: FragmentActivity, input: String? = null, positive: Boolean = true): String {
        val v = alert(a)
        val message = v.findViewById<TextView>(R.id.tvMessage).text.toString()
        input?.let { v.findViewById<EditText>(R.id.etInput).setText(it) }
        v.findViewById<View>(if (positive) R.id.btnPositive else R.id.btnNegative).performClick()
        waitUntil { a.supportFragmentManager.findFragmentByTag(BMGenericDialogFragment.TAG)?.view !== v }
        return message
    }

    /** The text of the progress/result dialog once it shows an error. */
    fun errorShown(a: FragmentActivity): String {
        waitUntil {
            a.supportFragmentManager.findFragmentByTag(SollezoDialogFragment.TAG)?.view
                ?.findViewById<View>(R.id.btnOk)?.visibility == View.VISIBLE
        }
        return a.supportFragmentManager.findFragmentByTag(SollezoDialogFragment.TAG)!!.view!!
            .findViewById<TextView>(R.id.tvMessage).text.toString()
    }

    /** Taps a section on the venue map, through the bridge the map page calls. */
    fun tapSectionOnMap(a: PurchaseActivity, code: String) {
        val web = a.findViewById<WebView>(R.id.wvVenue)
        waitUntil { shadowOf(web).getJavascriptInterface("Android") != null }
        (shadowOf(web).getJavascriptInterface("Android") as VenueFragment.VenueInterface).sectionClick(code)
        waitUntil { text(a, R.id.tvSection).isNotEmpty() }
    }

    /** The seat map page's bridge, once the section with its seats is loaded. */
    fun seatMap(a: PurchaseActivity): SectionFragment.SectionInterface {
        var bridge: Any? = null
        waitUntil {
            bridge = a.findViewById<WebView?>(R.id.wvSection)?.let { shadowOf(it).getJavascriptInterface("Android") }
            bridge != null
        }
        return bridge as SectionFragment.SectionInterface
    }

    /** From the promotions offer to the venue map, declining the promotions. */
    fun declinePromotions(a: PurchaseActivity) {
        answer(a, positive = false)
        waitUntil { a.findViewById<View?>(R.id.wvVenue) != null }
    }

    fun purchasesOf(userId: Int): List<JsonObject> =
        backend.state.purchases.filter { it.get("userId")?.takeIf { e -> !e.isJsonNull }?.asInt == userId }
}
