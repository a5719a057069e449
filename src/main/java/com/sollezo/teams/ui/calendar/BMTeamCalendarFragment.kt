/*
 * Shows a team's match calendar in a list and fills the detail views for a tapped day.
 * onViewCreated attaches the adapter, subscribes to the view model's match list and then asks it
 * to load, so each emitted list replaces the adapter contents. A tap goes through
 * onCalendarDayClick into setSelectedInfo, which writes teams, venue, hour and the reward and
 * ticket visibility.
 */
package com.sollezo.teams.ui.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.isSameDay
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.teams.R
import com.sollezo.teams.db.entity.CalendarMatch
import com.sollezo.teams.di.SollezoTeamType
import com.sollezo.teams.models.BMTeamCalendarItem
import com.sollezo.teams.viewmodels.CalendarMatchesViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_bm_team_calendar.*

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

open class BMTeamCalendarFragment : Fragment() {

    private val calendarMatchesViewModel: CalendarMatchesViewModel by viewModel()
    /**
     * Read from the arguments set by newInstance; when true, the toolbar gets a back icon that
     * forwards to the activity's back press.
     */
    private val closesActivity: Boolean by argument(ARG_CLOSES_ACTIVITY)
    protected open val calendarAdapter = BMTeamCalendarAdapter(::onCalendarDayClick)
    /**
     * Resolved from the Koin property on first use, which is inside setSelectedInfo.
     */
    private val teamType: SollezoTeamType by lazy {
        getKoin().getProperty<SollezoTeamType>("TEAM_TYPE")
    }

    protected open fun onCalendarDayClick(day: BMTeamCalendarItem.Day) {
        // The day must carry a match, since the !! throws on null.
        setSelectedInfo(day.calendarMatch!!, day.day)
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bm_team_calendar, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (closesActivity) {
            toolbar.navigationIcon = ContextCompat.getDrawable(context!!, R.drawable.ic_back)
            toolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }
        rvCalendar.setHasFixedSize(true)
        rvCalendar.itemAnimator = null
        rvCalendar.adapter = calendarAdapter
        // Subscribing before the load call lets the loaded list reach the adapter.
        calendarMatchesViewModel.matches.nonNullObserve(this) { matches ->
            calendarAdapter.replace(matches)
        }
        calendarMatchesViewModel.getTeamCalendarMatches()
    }

    private fun setSelectedInfo(match: CalendarMatch, date: Date) {
        // Football shows the home team first; every other team type shows the away team first.
        tvMatch.text = if (teamType == SollezoTeamType.FOOTBALL) {
            String.format("%s vs %s", match.homeTeamName, match.awayTeamName)
        } else {
            String.format("%s vs %s", match.awayTeamName, match.homeTeamName)
        }
        tvVenue.text = match.venue ?: ""
        // match.date is in seconds, so it is scaled to milliseconds; for example 3600 becomes
        // 3,600,000 ms and prints in the device time zone.
        tvHour.text = match.date?.let { SimpleDateFormat("HH:mm 'Hrs'", Locale.getDefault()).format(Date(it * 1000)) } ?: ""
        tvMatchInfo.text = match.description ?: ""
        val local = match.isLocal
        ivReward.visibility = if (local > 0 && match.isImportant > 0) View.VISIBLE else View.GONE
        // Tickets are offered only for matches sold here that take place today or later
        val isUpcoming = if (match.bmId != null) {
            val today = Date()
            today.isSameDay(date) || today.before(date)
        } else {
            false
        }
        // INVISIBLE keeps the button's space in the layout, unlike GONE on the reward icon.
        tvTickets.visibility = if (local > 0 && isUpcoming) View.VISIBLE else View.INVISIBLE
        tvTickets.setOnClickListener { }
    }

    companion object {

        private const val ARG_CLOSES_ACTIVITY = "CLOSES_ACTIVITY"

        /**
         * With the default false, the toolbar gets no back navigation.
         */
        fun newInstance(closesActivity: Boolean = false): BMTeamCalendarFragment {
            return BMTeamCalendarFragment().withArguments(
                    ARG_CLOSES_ACTIVITY to closesActivity
            )
        }
    }
}
