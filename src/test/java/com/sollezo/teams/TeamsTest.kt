/*
 * Tests the teams library's roster, player pager, calendar, media detail and sticker screens, and
 * the view models behind them. A library fragment is either hosted alone in a plain
 * AppCompatActivity through `host` or run inside RosterActivity. Helpers tap list rows by
 * scrolling and re-laying out until the row's holder exists, run pre-draw so image loads can
 * finish, and find the player page that is currently visible. Several tests change `backend.state`
 * before the screen loads or before a refresh, so the new data must be in place before the view
 * model fetches. View models come from Koin's `viewModelByClass` on the activity; the observer and
 * calendar checks depend on the fragments using those same activity-scoped instances.
 */
package com.sollezo.teams

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.int
import backend.obj
import com.sollezo.santossanluispotosi.SantosTest
import com.sollezo.santossanluispotosi.ui.roster.RosterActivity
import com.sollezo.teams.db.entity.CalendarMatch
import com.sollezo.teams.models.CampaignAd
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.models.TeamPlayer
import com.sollezo.teams.repositories.MediaRepository
import com.sollezo.teams.ui.calendar.BMTeamCalendarFragment
import com.sollezo.teams.ui.media.MediaDetailedFragment
import com.sollezo.teams.ui.media.TeamMediaAdapterItem
import com.sollezo.teams.ui.roster.BMTeamPlayerFragment
import com.sollezo.teams.ui.roster.BMTeamPlayerPagerFragment
import com.sollezo.teams.ui.roster.BMTeamRosterFragment
import com.sollezo.teams.ui.stickers.StickersFragment
import com.sollezo.teams.viewmodels.BannersViewModel
import com.sollezo.teams.viewmodels.CalendarMatchesViewModel
import com.sollezo.teams.viewmodels.MediaDetailedViewModel
import com.sollezo.teams.viewmodels.MediaViewModel
import com.sollezo.teams.viewmodels.RosterViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.viewModelByClass
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.imageio.ImageIO

/** The library's screens (hosted as the start hosts them), the roster, and their rules. */
@RunWith(RobolectricTestRunner::class)
class TeamsTest : SantosTest() {

    /**
     * `commitNow` adds the fragment to the content view at once, so its views exist as soon as
     * `apply` returns.
     */
    private fun host(fragment: Fragment) = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /** Lays the screen out and lets the views that wait for a draw (Glide's targets) go on. */
    private fun show(a: Activity, condition: () -> Boolean) =
        settle(a) { a.window.decorView.viewTreeObserver.dispatchOnPreDraw(); condition() }

    /**
     * Clicks the toolbar's first ImageButton child, which is the navigation (back) button; `first`
     * throws NoSuchElementException if the toolbar has no such button.
     */
    private fun Toolbar.tapBack() = (0 until childCount).map { getChildAt(it) }.first { it is ImageButton }.performClick()

    /**
     * RecyclerView only creates holders for rows that have been laid out, so the list is scrolled
     * first.
     */
    private fun RecyclerView.tap(position: Int, a: Activity) {
        scrollToPosition(position)
        // `settle` keeps laying the window out until the holder for that adapter position exists;
        // only then is its item view clicked.
        settle(a) { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** A PNG of [w]x[h] pixels in the app's cache. */
    private fun png(name: String, w: Int, h: Int) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        // ImageIO writes a black image of exactly w by h pixels; those sizes come back later as
        // the aspect ratios "400:300" and "300:100".
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", this)
    }

    /**
     * The calendar's day number as text, with the month rolling over; for example `days = 6` on
     * the 28th of a 31-day month gives "3".
     */
    private fun dayOfMonth(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.get(Calendar.DAY_OF_MONTH).toString()

    /** The player on the pager's current page. */
    private fun shownPlayer(a: FragmentActivity): String? =
        a.all<BMTeamPlayerFragment>().singleOrNull { it.userVisibleHint }?.view?.text(R.id.tvPlayerName)

    @Test
    fun `the roster lists the players, a tap opens the pager on that player and back returns to the list`() {
        val a = Robolectric.buildActivity(RosterActivity::class.java).setup().get()
        // Waits for all ten players in the backend's roster.
        settle(a) { a.findViewById<RecyclerView>(R.id.rvPlayers)?.adapter?.itemCount == 10 }
        val list = a.findViewById<RecyclerView>(R.id.rvPlayers)
        // Row 3 reads as number, name and position, joined by spaces.
        assertEquals("10 Miguel Torres SmallForward", list.rows()[3])
        list.tap(3, a)
        settle(a) { shownPlayer(a) != null }
        assertEquals("Miguel Torres", shownPlayer(a))
        val page = a.all<BMTeamPlayerFragment>().single { it.userVisibleHint }.requireView()
        assertEquals("10 24 Mexicana", listOf(page.text(R.id.tvPlayerNumber), page.text(R.id.tvPlayerAge), page.text(R.id.tvPlayerNationality)).joinToString(" "))

        // The first back press on the pager returns to the list, and every player page fragment
        // must be gone afterwards.
        a.findViewById<Toolbar>(R.id.toolbar).tapBack()
        settle(a) { a.findViewById<RecyclerView>(R.id.rvPlayers)?.adapter?.itemCount == 10 }
        assertTrue(a.all<BMTeamPlayerFragment>().isEmpty())
        // On the list, back closes the roster.
        a.findViewById<Toolbar>(R.id.toolbar).tapBack()
        // A second back press, made from the list, must finish the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun `the player pager runs by position group, in the list's order within a group, players of no position last`() {
        // Adds an eleventh player with no "position" field.
        backend.state.teams.getAsJsonArray("players").add(obj("id" to "p11", "name" to "Iván Ortega", "number" to 1, "teamID" to "28"))
        val a = Robolectric.buildActivity(RosterActivity::class.java).setup().get()
        settle(a) { a.findViewById<RecyclerView>(R.id.rvPlayers)?.adapter?.itemCount == 11 }
        // Tapping row 0 opens the pager at index 10, the last of 11 pages, so the player shown
        // first in the list is placed last in the pager.
        a.findViewById<RecyclerView>(R.id.rvPlayers).tap(0, a)
        settle(a) { shownPlayer(a) != null }
        val pager = a.findViewById<ViewPager>(R.id.vpPlayers)
        assertEquals(10, pager.currentItem)
        // Moves to each page in turn and waits until its fragment is the visible one before
        // reading the name.
        val pages = (0 until pager.adapter!!.count).map { i ->
            pager.currentItem = i
            settle(a) { shownPlayer(a) != null }
            shownPlayer(a)
        }
        assertEquals(listOf("Héctor Salinas", "Jorge Mendoza", "Luis Ramírez", "Carlos Herrera", "Diego Navarro", "Miguel Torres",
            "Ricardo Flores", "Andrés Castillo", "Tomás Vega", "Emilio Rojas", "Iván Ortega"), pages)
    }

    @Test
    fun `the roster and the player pager observe nothing while on the back stack`() {
        // The player only needs an id to build the pager fragment; every optional field is null.
        val player = TeamPlayer(id = "p1", position = null, birthdate = null, nationality = null, instagramUrl = null, twitterUrl = null)
        listOf(BMTeamRosterFragment.newInstance(), BMTeamPlayerPagerFragment.newInstance(player)).forEach { fragment ->
            val a = host(fragment)
            // This is the activity-scoped instance that the hosted fragment also observes.
            val vm by a.viewModelByClass(RosterViewModel::class)
            assertTrue(vm.mode.hasObservers() || vm.players.hasObservers())
            // Replacing the fragment with a back-stack entry destroys its view but keeps the
            // fragment; LiveData drops an observer whose lifecycle owner is destroyed, so the
            // check only passes if the fragment observed through its view's lifecycle.
            a.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
            // `commit` only queues the transaction, so the check waits until `settle` has run.
            settle(a) { true }
            assertFalse(vm.mode.hasObservers() || vm.players.hasObservers())
        }
    }

    /** The calendar's day cells that carry a match (the coloured ones) in date order: position to day shown. */
    @Suppress("UNCHECKED_CAST")
    private fun matchDays(rv: RecyclerView): List<Pair<Int, String>> {
        // Creates and binds a holder for every cell, not just the visible ones, so the whole
        // calendar is read.
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).mapNotNull { i ->
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // Month title cells have no `tvDay` and are dropped by the null check; only day cells
            // with a background, meaning a match, are kept, as (adapter position, day text).
            holder.itemView.findViewById<TextView>(R.id.tvDay)?.takeIf { it.background != null }?.let { i to it.text.toString() }
        }
    }

    @Test
    fun `the calendar shows the months of the team's matches and a tapped day shows its match`() {
        val a = host(BMTeamCalendarFragment.newInstance())
        val rv = a.findViewById<RecyclerView>(R.id.rvCalendar)
        settle(a) { rv.adapter!!.itemCount > 0 }
        val days = matchDays(rv)
        // Fourteen match days, one for each round.
        assertEquals(14, days.size)
        // The month title uses the default locale's month name, the same one the calendar shows.
        val month = { d: Int -> SimpleDateFormat("MMMM yyyy").format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d) }.time) }
        assertEquals(month(-26), rv.rows().first())
        // Day cells show only a number; the last row containing a space is the last month title,
        // which must be the month of the match 26 days ahead.
        assertEquals(month(26), rv.rows().last { it.contains(" ") })

        // Jornada 9, in six days: an important home game with tickets on sale here.
        assertEquals(dayOfMonth(6), days[8].second)
        rv.tap(days[8].first, a)
        assertEquals("Jaguares del Sureste vs Santos de San Luis Arena Potosí 17:00 Hrs Jornada 9",
            listOf(R.id.tvMatch, R.id.tvVenue, R.id.tvHour, R.id.tvMatchInfo).joinToString(" ") { a.window.decorView.text(it)!! })
        // The reward icon and the ticket link both show for this upcoming game that is sold here.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivReward).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvTickets).visibility)

        // Jornada 7, two days ago: played, so no tickets.
        rv.tap(days[6].first, a)
        assertEquals("Toros del Valle vs Santos de San Luis", a.window.decorView.text(R.id.tvMatch))
        // A game already played hides the reward (GONE) and keeps the ticket view's space while
        // hiding it (INVISIBLE).
        assertEquals(View.GONE, a.findViewById<View>(R.id.ivReward).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.tvTickets).visibility)
    }

    @Test
    fun `upcoming matches - the nearest start at the last one before today, tickets are sold from today on`() {
        val a = host(BMTeamCalendarFragment.newInstance())
        val vm by a.viewModelByClass(CalendarMatchesViewModel::class)
        // Reloads the calendar and blocks until the view model's callback fires.
        fun refresh() = vm.run { var done = false; getTeamCalendarMatches { done = true }; waitUntil { done } }
        // Requests the n nearest matches and returns their descriptions once the callback delivers
        // them.
        fun nearest(n: Int): List<String?> {
            var matches: List<CalendarMatch>? = null
            vm.getNearestCalendarMatches(n) { matches = it }
            waitUntil { matches != null }
            return matches!!.map { it.description }
        }
        refresh()
        // Jornada 7, two days ago, is the last match before today, so the window starts on it.
        assertEquals(listOf("Jornada 7", "Jornada 8", "Jornada 9"), nearest(3))

        // The home game sold here moves from two days ago to earlier today: its tickets are still on sale.
        backend.state.game(5025)!!.apply { addProperty("dayOffset", 0); addProperty("time_start", "00:00:00") }
        // The view model must fetch again to see the changed game.
        refresh()
        val rv = a.findViewById<RecyclerView>(R.id.rvCalendar)
        // Waits until the seventh match cell shows today's day number, meaning the calendar has
        // redrawn from the new data.
        settle(a) { matchDays(rv).getOrNull(6)?.second == dayOfMonth(0) }
        rv.tap(matchDays(rv)[6].first, a)
        assertEquals("Jornada 7", a.window.decorView.text(R.id.tvMatchInfo))
        // The game's start time today has already passed, yet its tickets stay visible, because
        // the rule works by day.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvTickets).visibility)

        // With no match before today the window starts at the next one; past the end it keeps the last ones.
        val games = backend.state.sports.getAsJsonArray("games")
        // Removes every game dated today or earlier, including the one moved to today above; `!!`
        // throws if a game has no "dayOffset".
        games.filter { it.asJsonObject.int("dayOffset")!! <= 0 }.forEach { games.remove(it) }
        refresh()
        // With Jornadas 1 to 7 removed, the window starts at the next game, Jornada 8.
        assertEquals(listOf("Jornada 8", "Jornada 9", "Jornada 10"), nearest(3))
        // Seven games remain (8 to 14), so a request for ten returns all seven.
        assertEquals((8..14).map { "Jornada $it" }, nearest(10))
    }

    @Test
    fun `the media detail shows the item, its related media and the ad`() {
        // The two image sizes fix the aspect ratios expected at the ratio assertion below.
        val photo = png("news.png", 400, 300).path
        val ad = png("ad.png", 300, 100).path
        backend.state.teams.getAsJsonArray("news")[0].asJsonObject.addProperty("image", photo)
        backend.state.teams.getAsJsonArray("ads")[0].asJsonObject.addProperty("image", ad)
        // The first related item is a text-only post.
        backend.state.teams.getAsJsonArray("news")[1].asJsonObject.remove("image")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The item is put in the activity-scoped view model before the fragment is added, so the
        // fragment finds it as soon as it starts.
        val viewModel by activity.viewModelByClass(MediaDetailedViewModel::class)
        // Loads the latest news item straight from the repository held by Koin and sets it as the
        // current item.
        StandAloneContext.getKoin().get<MediaRepository>().getNews(1) { news -> news.response?.firstOrNull()?.let { viewModel.setMediaItem(it) } }
        waitUntil { viewModel.currentMediaItem.value != null }
        val a = activity.apply { supportFragmentManager.beginTransaction().add(android.R.id.content, MediaDetailedFragment.newInstance()).commitNow() }
        val v = a.window.decorView
        val related = a.findViewById<RecyclerView>(R.id.rvRelatedMedia)
        // Reads the ratio the fragment wrote into each image's ConstraintLayout params.
        val ratio = { id: Int -> (a.findViewById<View>(id).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio }
        // `show` runs pre-draw on every pass, so image requests waiting for a draw can finish and
        // set their drawables.
        show(a) { related.adapter!!.itemCount > 0 && a.findViewById<ImageView>(R.id.ivAd).drawable != null && a.findViewById<ImageView>(R.id.ivMedia).drawable != null }

        // 86400_000 ms is one day, so this is the date two days ago in dd/MM/yyyy, after the
        // publisher label "Noticia".
        assertEquals("Noticia " + SimpleDateFormat("dd/MM/yyyy").format(Date(System.currentTimeMillis() - 2 * 86400_000L)),
            "${v.text(R.id.tvPublisher)} ${v.text(R.id.tvDate)}")
        assertEquals("Santos gana en casa ante Toros", v.text(R.id.tvTitle))
        assertEquals("Santos gana en casa ante Toros. Nota completa del club.", v.text(R.id.tvContent)!!.trim())
        assertEquals("400:300 300:100", "${ratio(R.id.mediaAspectRatioLayout)} ${ratio(R.id.adAspectRatioLayout)}")
        // Related: the other nine of the latest ten; a tap shows that one.
        val titles = related.rows()
        // Nine related items: the latest ten minus the one being shown.
        assertEquals(9, titles.size)
        assertFalse(titles.contains("Santos gana en casa ante Toros"))
        related.tap(0, a)
        // The tapped related item becomes the shown one; its publisher reads "Instagram".
        assertEquals("${titles[0]} Instagram", "${v.text(R.id.tvTitle)} ${v.text(R.id.tvPublisher)}")
        // The related list then offers the item shown before, and no longer the one shown now.
        show(a) { related.rows().contains("Santos gana en casa ante Toros") }
        assertFalse(related.rows().contains(titles[0]))
    }

    @Test
    fun `stickers - pick a photo, add stickers, undo, shop info and share`() {
        // The storage permissions are granted in advance so that picking and sharing go ahead
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = host(StickersFragment.newInstance("Stickers"))
        val filters = a.findViewById<RecyclerView>(R.id.rvFilters)
        val selfie = a.findViewById<ViewGroup>(R.id.selfieLayout)
        val undo = a.findViewById<View>(R.id.fabUndo)
        val shopInfo = a.findViewById<View>(R.id.fabStoreInfo)
        settle(a) { filters.adapter!!.itemCount == 4 }

        a.findViewById<View>(R.id.ivGallery).performClick()
        // The gallery click must start an activity for a result, and that activity must be an
        // ACTION_PICK.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, shadowOf(a).nextStartedActivity.action)
        // Returns a 600x800 file Uri as the picked photo, as a gallery would.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("selfie.png", 600, 800))))
        show(a) { a.findViewById<ImageView>(R.id.ivSelfie).drawable != null }
        // Once a photo is set, the picker hides and the shop info button appears.
        assertEquals(View.GONE, a.findViewById<View>(R.id.pickerLayout).visibility)
        assertEquals(View.VISIBLE, shopInfo.visibility)

        // The jersey (sold in the shop) and the mascot; undo takes the mascot off.
        filters.tap(1, a)
        filters.tap(3, a)
        assertEquals(3, selfie.childCount)
        undo.performClick()
        assertEquals(2, selfie.childCount)
        // Undo stays visible while one sticker remains.
        assertEquals(View.VISIBLE, undo.visibility)

        // The shop info button toggles the popup: the first click shows it with the shop link, the
        // second dismisses it.
        shopInfo.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("Cómpralo en https://store.example/jersey", (popup.contentView as TextView).text.toString())
        shopInfo.performClick()
        assertFalse(popup.isShowing)

        // Lays the window out once more so the toolbar menu exists before its item is triggered.
        settle(a) { true }
        // Runs the menu item with id 0; the lines after it check that this starts a chooser.
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(0, 0)
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // A content URI that another app can read, not a path into the app's own storage.
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", shared.scheme)
        // Queries the provider behind the URI: the name must start with "Sticker_", and a size
        // above zero shows the image was written.
        a.contentResolver.query(shared, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst() && c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)).startsWith("Sticker_") && c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0)
        }

        // The second undo leaves only the first child and hides the button.
        undo.performClick()
        assertEquals(1, selfie.childCount)
        assertEquals(View.GONE, undo.visibility)
    }

    @Test
    fun `banners and news feed calls emit the sponsors, the feed page by page, the news and the ad`() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val banners by a.viewModelByClass(BannersViewModel::class)
        banners.getTeamSponsors()
        waitUntil { banners.sponsors.value != null }
        // Compares only the file names of the sponsors' image URLs.
        assertEquals(listOf("sponsor-1", "sponsor-2"), banners.sponsors.value!!.map { it.image!!.substringAfterLast('/').removeSuffix(".png") })
        // Takes the last digit of each banner image over three calls; the result "2, 1, 2" shows
        // it cycles through the two sponsors, starting with the second.
        val shown = (1..3).map { banners.nextBanner(); waitUntil { banners.currentBanner.value != null }; banners.currentBanner.value!!.image!!.last { it.isDigit() } }
        assertEquals(listOf('2', '1', '2'), shown)

        val media by a.viewModelByClass(MediaViewModel::class)
        var feed: PagedList<TeamMediaAdapterItem>? = null
        // Observing makes the LiveData active, which is what starts the first page load.
        media.pagedNewsFeedItems.observe(a) { feed = it }
        waitUntil { feed?.size ?: 0 > 0 }
        // `loadAround` on the last index asks for the next page; this repeats until the feed
        // reaches 12 items.
        waitUntil { feed!!.also { it.loadAround(it.size - 1) }.size == 12 }
        assertEquals((1..12).map { "n$it" }, feed!!.map { (it as TeamMediaAdapterItem.TeamMediaItem).item.id })

        var news: List<MediaItem>? = null
        var campaignAd: CampaignAd? = null
        var stickers: Any? = null
        // Each callback runs with the result as its receiver and keeps `response`; the test waits
        // for all three before checking.
        media.getNews(2) { news = response }
        media.getAd { campaignAd = response }
        media.getStickers { stickers = response }
        waitUntil { news != null && campaignAd != null && stickers != null }
        assertEquals(listOf("n1", "n2"), news!!.map { it.id })
        assertNotNull(campaignAd!!.image)
        // Four stickers, the same count as the sticker screen's filter list.
        assertEquals(4, (stickers as? List<*>)?.size)
    }
}
