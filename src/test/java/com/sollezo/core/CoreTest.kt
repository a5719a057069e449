package com.sollezo.core

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sollezo.AppTest
import com.sollezo.core.db.SollezoCoreDatabase
import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.ui.dialogs.SollezoDialogFragment
import com.sollezo.santossanluispotosi.ui.main.MainActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers for the core tests, run through the app as it joins them. */
abstract class CoreTest : AppTest() {

    /** A seeded backend user (stubs/backend/data/core.json). */
    val ana = BMUser(1001, "Ana López", "ana.lopez@mail.example", "+524441234567", "Facebook", false, "pk_ana_5f2c9e1a")

    /** Leaves [user] stored as the signed-in user, as an earlier sign-in does. */
    fun signedIn(user: BMUser = ana) {
        StandAloneContext.getKoin().get<SollezoCoreDatabase>().bmUserDao().insert(user)
            .subscribeOn(Schedulers.io()).blockingAwait()
    }

    /** MainActivity opened on a bottom-bar tab. */
    fun openTab(tab: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        waitUntil { true }
        return activity
    }

    /** Opens the activity the app started last, after checking it is a [T]. */
    inline fun <reified T : Activity> next(): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Waits until the view [id] is in [activity]'s window, and returns it. */
    fun <V : View> waitFor(activity: Activity, id: Int): V {
        waitUntil { activity.findViewById<V>(id) != null }
        return activity.findViewById(id)
    }

    fun Activity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    fun count(list: RecyclerView): Int = list.adapter?.itemCount ?: 0

    /** The view of row [i], laid out. */
    fun RecyclerView.row(i: Int): View {
        if (findViewHolderForAdapterPosition(i) == null) {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            layout(0, 0, 1080, measuredHeight)
        }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The added fragment of type [F], searched through every nested fragment manager. */
    inline fun <reified F : Fragment> FragmentActivity.find(): F? =
        fragments(supportFragmentManager).filterIsInstance<F>().firstOrNull { it.isAdded && it.view != null }

    fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The view of the shared progress/success/error dialog while it is shown, else null. */
    fun dialog(activity: FragmentActivity): View? =
        (activity.supportFragmentManager.findFragmentByTag(SollezoDialogFragment.TAG) as? DialogFragment)
            ?.takeIf { it.isAdded && it.dialog?.isShowing == true }?.view

    fun visible(view: View?) = view?.visibility == View.VISIBLE
}
