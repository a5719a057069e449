/*
 * Drives the app's own activities through Robolectric and checks what a user would read and where
 * each tap leads, using the data served from `backend.state`. Each test builds an activity with
 * `main()` or `buildActivity(...).setup()` and then polls with `waitUntil` or `settle` until the
 * loaded data has reached the views. `settle` also lays the window out, which pagers and lists
 * need before they create pages or rows. The expected texts (season, rounds, scores, dates counted
 * from today) follow the backend's data, and the last test edits that data before a pull to
 * refresh, so the new score can only come from a second fetch.
 */
package com.sollezo.santossanluispotosi

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.sollezo.basketball.ui.results.BMBasketballResultsFragment
import com.sollezo.basketball.ui.results.BMBasketballRoundFragment
import com.sollezo.core.ui.auth.SessionManagerFragment
import com.sollezo.core.ui.orders.SollezoOrdersFragment
import com.sollezo.santossanluispotosi.ui.home.HomeFragment
import com.sollezo.santossanluispotosi.ui.home.HomeMatchFragment
import com.sollezo.santossanluispotosi.ui.main.MainActivity
import com.sollezo.santossanluispotosi.ui.roster.RosterActivity
import com.sollezo.santossanluispotosi.ui.standings.StandingsActivity
import com.sollezo.tickets.ui.events.EventsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's screens, run as the app joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SantosJobsTest : SantosTest() {

    /**
     * `setup()` takes the activity through create, start, resume and visible, so its fragments are
     * attached before any lookup.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Returns whatever fragment occupies `mainContainer`, which is the screen the bottom bar last
     * switched to; it is null if no fragment is there.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.mainContainer)

    @Test
    fun `the app starts its modules and opens on Home`() {
        // Robolectric builds the application class named in the manifest; if another class ran,
        // the startup the pager check below needs would not have happened.
        assertTrue(RuntimeEnvironment.getApplication() is SantosApplication)
        val a = main().get()
        // Home's pager fills from the sports service, through the modules startSollezo registered.
        settle(a) { a.findViewById<ViewPager>(R.id.vpMatches)?.adapter?.count ?: 0 > 0 }
        assertTrue(a.screen() is HomeFragment)
        assertEquals(R.id.menu_home, a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun `the bottom bar swaps the screens and stays in step with them`() {
        val controller = main()
        var a = controller.get()
        // Each pair is a bar item and the fragment class its click must put in `mainContainer`;
        // the list ends on orders rather than Home, so the recreate below can only pass if the
        // chosen screen is restored, not the default one.
        listOf(R.id.menu_results to BMBasketballResultsFragment::class.java, R.id.menu_tickets to EventsFragment::class.java,
            R.id.menu_profile to SessionManagerFragment::class.java, R.id.menu_home to HomeFragment::class.java,
            R.id.menu_orders to SollezoOrdersFragment::class.java).forEach { (item, screen) ->
            a.findViewById<View>(item).performClick()
            // The result is polled rather than asserted at once, so a transaction committed after
            // the click returns still counts.
            waitUntil { screen.isInstance(a.screen()) }
            // The bar's selection must follow every swap, including the return to Home in the
            // middle of the list.
            assertEquals(item, a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        }
        // Turned (recreated), the screen comes back from the view model with its tab.
        a = controller.recreate().get()
        // `recreate()` destroys the activity and builds a new one; that new instance must come
        // back on orders, not fall back to Home.
        waitUntil { a.screen() is SollezoOrdersFragment }
        assertEquals(R.id.menu_orders, a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun `Home shows the nearest matches and leads to the roster and the standings`() {
        val a = main().get()
        val pager = a.findViewById<ViewPager>(R.id.vpMatches)
        settle(a) { a.all<HomeMatchFragment>().size >= 2 }
        // Santos' last game was two days ago (Jornada 7), then two to play: the pager opens on the played one.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        // Pages are matched by the `POSITION` argument each `HomeMatchFragment` carries, because
        // the fragment manager's list order need not follow page order.
        val page = { i: Int -> a.all<HomeMatchFragment>().first { it.requireArguments().getInt("POSITION") == i }.requireView() }
        with(page(0)) {
            assertEquals("Temporada 2026", text(R.id.tvLeagueInfo))
            assertEquals("Jornada 7", text(R.id.tvRound))
            assertEquals(listOf("Santos de San Luis", "69", "Toros del Valle", "84"),
                listOf(text(R.id.tvHome), text(R.id.tvHomeScore), text(R.id.tvAway), text(R.id.tvAwayScore)))
            // `day(-2, "17:00")` builds the same date text from today's calendar, so the check
            // holds on whatever day the test runs.
            assertEquals(day(-2, "17:00"), text(R.id.tvDateTime))
            assertEquals(View.VISIBLE, findViewById<View>(R.id.tvHomeScore).visibility)
        }
        with(page(1)) {
            assertEquals("Jornada 8 Coyotes de la Capital Santos de San Luis", listOf(text(R.id.tvRound), text(R.id.tvHome), text(R.id.tvAway)).joinToString(" "))
            // An unplayed game hides its score as INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, findViewById<View>(R.id.tvHomeScore).visibility)
        }

        // `assertStarted` pops the next started intent, so each click is checked before the next
        // one queues another intent.
        a.findViewById<View>(R.id.btnRoster).performClick()
        assertStarted<RosterActivity>()
        a.findViewById<View>(R.id.btnStandings).performClick()
        assertStarted<StandingsActivity>()
    }

    @Test
    fun `Standings show the sections of the conference of the selected tab`() {
        // The standings screen is built on its own, not reached through MainActivity.
        val a = Robolectric.buildActivity(StandingsActivity::class.java).setup().get()
        // The progress bar going GONE marks the end of loading; the list is read only after that.
        waitUntil { a.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val list = a.findViewById<RecyclerView>(R.id.rvStandings)
        val titles = listOf("Puntos", "Ofensiva", "Defensiva", "Tabla de Posiciones como local", "Tabla de Posiciones como visitante")
        val east = listOf("Lobos de la Sierra", "Delfines del Golfo", "Jaguares del Sureste", "Coyotes de la Capital")
        val west = listOf("Santos de San Luis", "Toros del Valle", "Águilas del Norte", "Halcones de la Bahía")
        // 25 rows make five sections of one title row and four team rows, so titles sit at 0, 5,
        // 10, 15 and 20; for example row 5 starts with "Ofensiva" and rows 6 to 9 must each start
        // with one of the given conference's teams.
        fun check(teams: List<String>) {
            val rows = list.rows()
            assertEquals(25, rows.size)
            titles.forEachIndexed { i, title -> assertTrue(rows[i * 5], rows[i * 5].startsWith(title)) }
            rows.filterIndexed { i, _ -> i % 5 != 0 }.forEach { row -> assertTrue(row, teams.any { row.startsWith(it) }) }
        }
        check(east)
        // Selecting tab 1 must refill the same RecyclerView with the other conference.
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        check(west)
        // Santos: 7 played, 4 won, 3 lost, 2 points a win and 1 a loss.
        assertTrue(list.rows().contains("Santos de San Luis 7 4 3 11"))
    }

    @Test
    fun `Results show a tab per round, the games of the current round, and refresh on a pull`() {
        val a = main().get()
        a.findViewById<View>(R.id.menu_results).performClick()
        // The fragment is looked up again on every call because ViewPager2 may create it after the
        // click; the round with `ROUND_ID` 307 is the one whose first row below reads Jornada 7.
        val round = { a.all<BMBasketballRoundFragment>().firstOrNull { it.requireArguments().getInt("ROUND_ID") == 307 } }
        settle(a) { round()?.view?.findViewById<RecyclerView>(R.id.rvRoundGames)?.adapter?.itemCount == 4 }
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // Fourteen tabs, "Jornada 1" to "Jornada 14", in round order.
        assertEquals((1..14).map { "Jornada $it" }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Index 6 is the seventh tab, Jornada 7, which is the round holding the game played two
        // days ago.
        assertEquals(6, a.findViewById<ViewPager2>(R.id.vpRoundMatches).currentItem)
        val games = round()!!.requireView().findViewById<RecyclerView>(R.id.rvRoundGames)
        assertEquals("Temporada 2026 Jornada 7 Santos de San Luis 69 - 84 Toros del Valle ${day(-2, "17:00")}", games.rows()[0])

        // The league corrects a score; a pull on the list shows it. Robolectric draws no animation
        // frames, so the pull's end is played by calling the layout's refresh listener, as the gesture does.
        backend.state.game(5025)!!.addProperty("score_1", 72)
        val swipe = round()!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is set on first, so the check at the end shows that the refresh path turned
        // it off once the data came back.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // `rows()` binds from the adapter each time, so this waits until the adapter holds the
        // refetched game.
        waitUntil { games.rows()[0].contains("72 - 84") }
        assertFalse(swipe.isRefreshing)
    }
}
