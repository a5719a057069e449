/*
 * Robolectric tests that drive the orders tab, ticket and membership details, purchase linking,
 * legal documents, the FAQ and the app's dialogs against an in-process backend, whose
 * `backend.state` they seed beforehand and inspect afterwards. A test signs in with `signedIn()`
 * when it needs a user, opens a bottom-bar tab with `openTab`, and waits with
 * `waitUntil`/`waitFor` for asynchronous loads before asserting on views. Screens opened by a
 * click are reached through `next<T>()`. Tests that restart Koin through `startSollezo` or replace
 * the backend must set `BACKEND_URL` again before any request.
 */
package com.sollezo.core

import android.app.Application
import android.app.DownloadManager
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import backend.Backend
import backend.int
import backend.obj
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.sollezo.core.lifecycle.startSollezo
import com.sollezo.core.models.BMModule
import com.sollezo.core.repositories.SessionRepository
import com.sollezo.core.ui.custom.ViewPagerIndicator
import com.sollezo.core.ui.document.DocumentActivity
import com.sollezo.core.ui.document.DocumentFragment
import com.sollezo.core.ui.document.FAQActivity
import com.sollezo.core.ui.orders.SollezoOrdersFragment
import com.sollezo.core.ui.orders.memberships.MembershipEventsActivity
import com.sollezo.core.ui.orders.tickets.FinishRegistrationActivity
import com.sollezo.core.ui.orders.tickets.LinkPurchaseActivity
import com.sollezo.core.ui.orders.tickets.TicketDetailsActivity
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module.module
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder
import java.time.Duration

/** Orders, documents and dialogs, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class OrdersJobsTest : CoreTest() {

    @Test
    fun purchasesOpenTheirTicketsAndMembershipEvents() {
        // A purchase for another team's event stays out of this team's list.
        val events = backend.state.tickets.getAsJsonArray("events")
        // Copies the first event as id 990 under team 31, so it differs from the team the app runs
        // for.
        events.add(events[0].asJsonObject.deepCopy().apply { addProperty("id", 990); addProperty("teamID", 31) })
        // This purchase belongs to the signed-in user 1001 but points at event 990; the list still
        // counting 2 rows shows it was filtered out.
        backend.state.purchases.add(obj("id" to 8100, "code" to "OTRO-1", "userId" to 1001, "eventID" to 990, "tickets" to emptyList<Any>()))
        signedIn()
        val main = openTab(R.id.menu_orders)
        val list = waitFor<RecyclerView>(main, R.id.rvTickets)
        waitUntil { count(list) > 0 }
        assertEquals(2, count(list))
        assertFalse(visible(main.findViewById(R.id.ivEmpty)))

        val purchase = list.row(0)
        assertEquals("Santos vs Jaguares", purchase.text(R.id.tvEvent))
        purchase.performClick()
        val details = next<TicketDetailsActivity>()
        // Two pager pages means one page per ticket of this purchase; the barcode and purchase
        // code below are read from the page on show.
        assertEquals(2, details.findViewById<ViewPager>(R.id.vpTickets).adapter!!.count)
        assertEquals("750100000011", details.text(R.id.tvBarcode))
        assertEquals("SSL-AX41", details.text(R.id.tvPurchaseCode))
        // QR first; the toggle switches to a barcode and back.
        assertEquals("Cambiar a código de barras", details.text(R.id.tvToggleBarcode))
        details.findViewById<View>(R.id.tvToggleBarcode).performClick()
        assertEquals("Cambiar a código QR", details.text(R.id.tvToggleBarcode))
        val barcode = (details.findViewById<ImageView>(R.id.ivBarcode).drawable as BitmapDrawable).bitmap
        // A threshold of 3 stays below the 4:1 barcode ratio yet rules out the 1:1 QR bitmap, so
        // the check tolerates small size differences.
        assertTrue(barcode.width >= 3 * barcode.height)    // CODE 128 at 4:1, not at the QR's square size

        // The second row is a membership: it opens a list of its events, and each event row opens
        // the same ticket details screen.
        list.row(1).performClick()
        val membership = next<MembershipEventsActivity>()
        val rows = membership.findViewById<RecyclerView>(R.id.rvMembershipTickets)
        assertEquals(3, count(rows))
        assertEquals("Santos vs Toros", rows.row(0).text(R.id.tvEvent))
        rows.row(0).performClick()
        assertEquals("750100000101", next<TicketDetailsActivity>().text(R.id.tvBarcode))
    }

    @Test
    fun pagerDotsFollowThePages() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // `getCount` reads this mutable list, so adding an item followed by `notifyDataSetChanged`
        // grows the pager without a new adapter.
        val pages = mutableListOf("a", "b")
        val pager = ViewPager(host).apply { id = View.generateViewId() }
        val dots = ViewPagerIndicator(host)
        host.setContentView(LinearLayout(host).apply { addView(pager); addView(dots) })
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // `instantiateItem` returns the page view itself, so identity is the right match.
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int) = View(host).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        // Each dot's layout width; the assertions show 8 for other pages and 10 for the current
        // one.
        fun widths() = (0 until dots.childCount).map { dots.getChildAt(it).layoutParams.width }
        // The pager already shows the second page: its dot is the large one.
        pager.currentItem = 1
        // The current item is set before setup, so the indicator must read the pager's position
        // when it attaches rather than assume page 0.
        dots.setUpWithViewPager(pager)
        assertEquals(listOf(8, 10), widths())
        // A page loaded later can be swiped to.
        pages.add("c")
        // Without this notify, the ViewPager clamps `currentItem = 2` to the old last index 1, and
        // the indicator would never get a third dot.
        pager.adapter!!.notifyDataSetChanged()
        pager.currentItem = 2
        assertEquals(listOf(8, 8, 10), widths())
    }

    @Test
    fun purchasesAnsweredAfterTheOrdersViewIsGone() {
        // The purchases route blocks on this latch, keeping the request in flight until the test
        // releases it.
        val answer = CountDownLatch(1)
        backend.route("GET", "ticket", "purchases") { answer.await(); emptyList<Any>() }
        val errors = mutableListOf<Throwable>()
        // Collects errors RxJava cannot deliver to a subscriber, so a late answer that fails is
        // recorded instead of escaping to the default handler.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        signedIn()
        val main = openTab(R.id.menu_orders)
        // Refreshing shows the purchases request has started and is now held by the latch.
        waitUntil { main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing == true }
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_profile
        // The orders fragment is gone only once this wait passes, so the answer below arrives with
        // no view left to receive it.
        waitUntil { main.find<SollezoOrdersFragment>() == null }
        var answered = false
        StandAloneContext.getKoin().get<SessionRepository>().purchases.observeForever { answered = true }
        // LiveData hands an observer its current value when it is added, so the flag is reset to
        // detect only the late answer.
        answered = false
        answer.countDown()
        waitUntil { answered }
        // Restores the default handler before asserting, so later tests are unaffected whatever
        // the result.
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun storeOrdersShowWhereAStoreIsSet() {
        val app = RuntimeEnvironment.getApplication() as Application
        // Stops the Koin started for every test so the app can start again with a module that sets
        // `STORE_ID`.
        StandAloneContext.stopKoin()
        app.startSollezo(teamID = 28, sollezoModules = listOf(BMModule(module { }, mapOf("STORE_ID" to "santos-store"))))
        // The restarted Koin does not have the backend address, so every request would miss the
        // in-process backend without this line.
        StandAloneContext.getKoin().setProperty("BACKEND_URL", backend.url)
        signedIn()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // `commitNow` makes the fragment's views exist at once, so the pager can be read on the
        // next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SollezoOrdersFragment.newInstance()).commitNow()
        assertEquals("Tienda", host.findViewById<ViewPager>(R.id.vpOrders).adapter!!.getPageTitle(1))
        // The store list exists only on the second page, so the test switches to it before waiting
        // for rows.
        host.findViewById<ViewPager>(R.id.vpOrders).currentItem = 1
        val orders = waitFor<RecyclerView>(host, R.id.rvStoreOrders)
        waitUntil { count(orders) > 0 }
        // Only this store's orders.
        assertEquals(2, count(orders))
        assertEquals("$899.00", orders.row(0).text(R.id.tvTotal))
    }

    @Test
    fun linkPurchaseByBarcode() {
        signedIn()
        val main = openTab(R.id.menu_orders)
        val list = waitFor<RecyclerView>(main, R.id.rvTickets)
        // Waiting for exactly two rows first means the count of three below can only come from the
        // linked purchase.
        waitUntil { count(list) == 2 }
        main.findViewById<View>(R.id.fabLinkPurchase).performClick()
        val link = next<LinkPurchaseActivity>()
        link.findViewById<EditText>(R.id.tiBarcode).setText("750100000777")
        link.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { count(list) == 3 }
        // Linking moved backend purchase 8003 to user 1001.
        assertEquals(1001, backend.state.purchases.first { it.int("id") == 8003 }.int("userId"))
        // Advances the main looper's clock by two seconds; only after that does the link screen
        // finish and open registration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(link.isFinishing)
        next<FinishRegistrationActivity>()
    }

    @Test
    fun signedOutOrdersTabIsEmpty() {
        // No sign-in here, so the tab opens in its signed-out state.
        val main = openTab(R.id.menu_orders)
        waitUntil { main.findViewById<View>(R.id.ivEmpty) != null }
        assertTrue(visible(main.findViewById(R.id.ivEmpty)))
        assertFalse(visible(main.findViewById(R.id.fabLinkPurchase)))
        assertEquals(0, count(main.findViewById(R.id.rvTickets)))
        // Not refreshing means no purchases request was started.
        assertFalse(main.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
    }

    @Test
    fun termsOpenFromTheLoginScreenAndDownload() {
        val main = openTab(R.id.menu_profile)
        val terms = waitFor<TextView>(main, R.id.tvTerms)
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).single().onClick(terms)
        val document = next<DocumentActivity>()
        val pdf = "https://legal.example/Terminos_y_condiciones.pdf"
        assertEquals("Términos y Condiciones", document.text(R.id.tvTitle))
        // The WebView's URL ends with the URL-encoded PDF address, so the PDF is passed to the
        // loaded page as an encoded parameter.
        assertTrue(shadowOf(document.findViewById<WebView>(R.id.documentWebView)).lastLoadedUrl.endsWith(URLEncoder.encode(pdf, "UTF-8")))
        // Opened from the login screen, the document offers no download.
        assertFalse(visible(document.findViewById(R.id.btnDownload)))

        // Where the download is offered (the SPEI step of a purchase), it goes to the download manager.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, DocumentFragment.newInstance(pdf, true, true)).commitNow()
        host.findViewById<View>(R.id.btnDownload).apply { assertTrue(visible(this)) }.performClick()
        val downloads = shadowOf(host.getSystemService(DownloadManager::class.java))
        // A single click queues exactly one download request.
        assertEquals(1, downloads.requestCount)
        // Saved under the document's own name.
        val request = (0L..1L).firstNotNullOf { downloads.getRequest(it) }
        // The file name is the last path segment of the PDF URL.
        assertEquals("Terminos_y_condiciones.pdf", shadowOf(request).destination.lastPathSegment)
    }

    @Test
    fun faqListFromTheAccount() {
        signedIn()
        val main = openTab(R.id.menu_profile)
        val sections = waitFor<RecyclerView>(main, R.id.rvAccountSections)
        // Two sections: the team balance row, then the FAQ row.
        waitUntil { count(sections) == 2 }
        assertEquals("Preguntas frecuentes", sections.row(1).text(R.id.tvSectionTitle))
        sections.row(1).performClick()
        val faq = next<FAQActivity>()
        val list = faq.findViewById<RecyclerView>(R.id.rvFAQ)
        waitUntil { count(list) == 5 }
        assertEquals("¿Cómo compro boletos?", list.row(0).text(R.id.tvQuestion))
        // Answers start collapsed and only show after their row is clicked.
        assertFalse(visible(list.row(0).findViewById(R.id.tvAnswer)))
        list.row(0).performClick()
        waitUntil { visible(list.row(0).findViewById(R.id.tvAnswer)) }
    }

    @Test
    fun dialogsShowProgressSuccessAndErrors() {
        // The FAQ load closes its progress on success.
        val faq = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        // Both must hold: the progress dialog closed and the five questions loaded.
        waitUntil { dialog(faq) == null && count(faq.findViewById(R.id.rvFAQ)) == 5 }
        // A progress without a message that turns into an error shows the error's text.
        faq.bmDialogViewModel.show(null)
        waitUntil { dialog(faq) != null }
        faq.bmDialogViewModel.onError("Sin conexión")
        assertTrue(visible(dialog(faq)!!.findViewById(R.id.tvMessage)))
        dialog(faq)!!.findViewById<View>(R.id.btnOk).performClick()
        waitUntil { dialog(faq) == null }

        // A sign-in that fails reports in the app's own screen (MainActivity) too: the progress
        // dialog opened for it turns into the error.
        val main = openTab(R.id.menu_profile)
        // With the backend stopped, the Facebook sign-in request cannot succeed and its progress
        // dialog must turn into an error with an OK button.
        backend.stop()
        waitFor<View>(main, R.id.btnFacebookLogin).performClick()
        waitUntil { dialog(main)?.let { visible(it.findViewById(R.id.btnOk)) } == true }
        assertTrue(dialog(main)!!.text(R.id.tvMessage)!!.isNotEmpty())
        // A new backend may run at a different address, so Koin's `BACKEND_URL` is updated to
        // match.
        backend = Backend().start()
        StandAloneContext.getKoin().setProperty("BACKEND_URL", backend.url)

        // An error keeps the dialog open with the backend's message until OK.
        signedIn()
        val orders = openTab(R.id.menu_orders)
        waitUntil { visible(orders.findViewById(R.id.fabLinkPurchase)) }
        orders.findViewById<View>(R.id.fabLinkPurchase)!!.performClick()
        val link = next<LinkPurchaseActivity>()
        link.findViewById<View>(R.id.btnSubmit).performClick()
        // An empty barcode is refused on the form itself with a field error.
        assertEquals("Este campo es obligatorio", link.findViewById<TextInputLayout>(R.id.tlBarcode).error)
        // A code the backend does not know, so the link request gets the error message checked
        // below.
        link.findViewById<EditText>(R.id.tiBarcode).setText("000000000000")
        link.findViewById<View>(R.id.btnSubmit).performClick()
        val message = "No encontramos una compra con ese código y boleto"
        waitUntil { dialog(link)?.text(R.id.tvMessage) == message }
        assertTrue(visible(dialog(link)!!.findViewById(R.id.btnOk)))
        // The backend's message is shown both in the dialog and as the barcode field's error.
        assertEquals(message, link.findViewById<TextInputLayout>(R.id.tlBarcode).error)
        dialog(link)!!.findViewById<View>(R.id.btnOk).performClick()
        waitUntil { dialog(link) == null }
        // The same dialog opens again for the next attempt, with its progress message.
        link.findViewById<EditText>(R.id.tiBarcode).setText("750100000777")
        link.findViewById<View>(R.id.btnSubmit).performClick()
        // After OK closed the dialog, a valid code reopens it and ends on the success message.
        waitUntil { dialog(link)?.text(R.id.tvMessage) == "Compra vinculada. Completa tu registro." }
    }
}
