package com.sollezo.santossanluispotosi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.sollezo.AppTest
import com.sollezo.santossanluispotosi.ui.main.MainActivity
import com.sollezo.teams.repositories.MediaRepository
import com.sollezo.teams.ui.calendar.BMTeamCalendarFragment
import com.sollezo.teams.ui.media.MediaDetailedFragment
import com.sollezo.teams.ui.stickers.StickersFragment
import com.sollezo.teams.viewmodels.MediaDetailedViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.viewModelByClass
import org.koin.standalone.StandAloneContext
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in its host here (Robolectric) against the backend stand-in, goes through
 * the five bottom-bar screens and writes a PNG of each to target/screens/. With -Dscreen=calendar,
 * media or stickers it hosts that library screen in a plain activity instead. Not a test: the README
 * runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {

    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        val screen = System.getProperty("screen").orEmpty()
        if (screen.isEmpty()) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            listOf("home" to R.id.menu_home, "results" to R.id.menu_results, "tickets" to R.id.menu_tickets,
                    "orders" to R.id.menu_orders, "profile" to R.id.menu_profile).forEach { (name, id) ->
                activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
                shot(activity, name)
            }
        } else {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val fragment: Fragment = when (screen) {
                "calendar" -> BMTeamCalendarFragment.newInstance()
                "media" -> MediaDetailedFragment.newInstance().also { showFirstNewsItem(activity) }
                "stickers" -> StickersFragment.newInstance("Stickers")
                else -> throw IllegalArgumentException("unknown screen $screen: calendar, media or stickers")
            }
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            shot(activity, screen)
        }
    }

    /** The media detail shows the item the activity's view model holds: the first of the news feed. */
    private fun showFirstNewsItem(activity: AppCompatActivity) {
        val viewModel by activity.viewModelByClass(MediaDetailedViewModel::class)
        StandAloneContext.getKoin().get<MediaRepository>().getNews(1) { news ->
            news.response?.firstOrNull()?.let { viewModel.setMediaItem(it) }
        }
        waitUntil { viewModel.currentMediaItem.value != null }
    }

    /** Lets the screen load from the backend for a while, then draws it to target/screens/<name>.png. */
    private fun shot(activity: AppCompatActivity, name: String) {
        val end = System.currentTimeMillis() + 3000
        waitUntil { System.currentTimeMillis() > end }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("opened $name: ${file.absolutePath}")
    }
}
