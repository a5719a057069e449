package com.sollezo.santossanluispotosi

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.AppTest
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Helpers for the app's and the basketball module's screens. */
abstract class SantosTest : AppTest() {

    /** Waits while laying the activity out as a 1080x1920 screen, so pagers make their pages. */
    fun settle(activity: Activity, condition: () -> Boolean) = waitUntil {
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        activity.window.decorView.apply { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
        condition()
    }

    fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    inline fun <reified F : Fragment> FragmentActivity.all(): List<F> =
        fragments(supportFragmentManager).filterIsInstance<F>().filter { it.isAdded && it.view != null }

    fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /** What the user reads in a view: its visible texts, joined by spaces. */
    fun shown(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).map { shown(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }

    /** Every row of the list as its own adapter binds it, as [shown] text. */
    @Suppress("UNCHECKED_CAST")
    fun RecyclerView.rows(): List<String> {
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until a.itemCount).map { i ->
            val holder = a.createViewHolder(this, a.getItemViewType(i))
            a.bindViewHolder(holder, i)
            shown(holder.itemView)
        }
    }

    /** The game list's date text for a day [days] from today at [time], e.g. "15-12-26 17:00 Hrs". */
    fun day(days: Int, time: String): String {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        return SimpleDateFormat("dd-MM-yy", Locale.getDefault()).format(c.time) + " $time Hrs"
    }

    /** Checks that the app started an activity of class [T] last. */
    inline fun <reified T : Activity> assertStarted() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
    }
}
