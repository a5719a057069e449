/*
 * Turns calendar matches into the flat cell list of a month-by-month grid. replace indexes matches
 * by day, then walks from the earliest match's month to the latest one, adding a title, leading
 * blanks and one cell per day. onAttachedToRecyclerView makes titles span a full row, so with
 * seven columns the other cells fall into weeks. Binding resets blank and match-free cells, so
 * recycled views keep no old background or click.
 */
package com.sollezo.teams.ui.calendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollezo.teams.R
import com.sollezo.teams.db.entity.CalendarMatch
import com.sollezo.teams.models.BMTeamCalendarItem

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A month grid (seven columns) for every month from the first match to the last one. Days with a
 * match are marked and report their click through onDayClick; the other days don't.
 */
class BMTeamCalendarAdapter(
        private val onDayClick: (BMTeamCalendarItem.Day) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<BMTeamCalendarItem>()

    fun replace(matches: List<CalendarMatch>) {
        items.clear()

        // Match dates are epoch seconds; a day holds the first of its matches.
        val matchesByDay = mutableMapOf<Int, CalendarMatch>()
        // Matches without a date are dropped from both the range and the day index.
        val dates = matches.mapNotNull { match ->
            match.date?.let { Date(it * 1000) }?.also { date ->
                matchesByDay.getOrPut(dayKey(date)) { match }
            }
        }

        // With no dated match the list stays empty and the grid shows nothing.
        if (dates.isNotEmpty()) {
            // Midnight on day 1 of the earliest match's month, so the loop compares month starts
            // with the latest match.
            val month = Calendar.getInstance().apply {
                time = dates.minOrNull()!!
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val last = dates.maxOrNull()!!

            // Includes the latest match's month; e.g. matches in March and May give March, April
            // and May.
            while (!month.time.after(last)) {
                items.add(BMTeamCalendarItem.Month(month.time))
                // Cells before day 1 so it falls under its weekday column. With Sunday-first weeks
                // (1) and a Wednesday start (4), (4 - 1 + 7) % 7 = 3. With Monday-first weeks (2)
                // and a Sunday start (1), the +7 keeps it non-negative: 6.
                val blanks = (month.get(Calendar.DAY_OF_WEEK) - month.firstDayOfWeek + 7) % 7
                repeat(blanks) { items.add(BMTeamCalendarItem.Blank) }

                // A copy, so stepping through days leaves month on day 1 for the month step below.
                val day = month.clone() as Calendar
                repeat(month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    items.add(BMTeamCalendarItem.Day(matchesByDay[dayKey(day.time)], day.time))
                    day.add(Calendar.DAY_OF_MONTH, 1)
                }
                month.add(Calendar.MONTH, 1)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Year * 1000 + day of year, e.g. day 36 of year Y gives Y * 1000 + 36. Day of year stays
     * under 1000, so keys never collide, and a match at any hour maps to its day.
     */
    private fun dayKey(date: Date): Int {
        val calendar = Calendar.getInstance().apply { time = date }
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // A month title takes the whole row of the grid.
        (recyclerView.layoutManager as? GridLayoutManager)?.let { layoutManager ->
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Reads items on each call, so the lookup follows the list after every replace.
                override fun getSpanSize(position: Int): Int =
                        if (items[position] is BMTeamCalendarItem.Month) layoutManager.spanCount else 1
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Blank cells share the day type, which is why onBindViewHolder can cast them to DayHolder.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is BMTeamCalendarItem.Month -> VIEW_TYPE_MONTH
        else -> VIEW_TYPE_DAY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_MONTH) {
            MonthHolder(inflater.inflate(R.layout.item_bm_team_calendar_month, parent, false))
        } else {
            DayHolder(inflater.inflate(R.layout.item_bm_team_calendar_day, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is BMTeamCalendarItem.Month -> (holder as MonthHolder).bind(item)
            is BMTeamCalendarItem.Day -> (holder as DayHolder).bind(item)
            is BMTeamCalendarItem.Blank -> (holder as DayHolder).bindBlank()
        }
    }

    inner class MonthHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(month: BMTeamCalendarItem.Month) {
            itemView.findViewById<TextView>(R.id.tvMonth).text =
                    SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.month)
        }
    }

    inner class DayHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(day: BMTeamCalendarItem.Day) {
            val tvDay = itemView.findViewById<TextView>(R.id.tvDay)
            tvDay.text = Calendar.getInstance().apply { time = day.day }.get(Calendar.DAY_OF_MONTH).toString()
            val match = day.calendarMatch
            // 0 clears a background left by a recycled match day; isLocal above zero picks the
            // local drawable.
            tvDay.setBackgroundResource(when {
                match == null -> 0
                match.isLocal > 0 -> R.drawable.teams_bg_calendar_day_local
                else -> R.drawable.teams_bg_calendar_day_away
            })
            if (match != null) {
                itemView.setOnClickListener { onDayClick(day) }
            } else {
                // Stops a recycled cell from reporting clicks for a day it no longer shows.
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }

        fun bindBlank() {
            val tvDay = itemView.findViewById<TextView>(R.id.tvDay)
            tvDay.text = ""
            tvDay.setBackgroundResource(0)
            itemView.setOnClickListener(null)
            itemView.isClickable = false
        }
    }

    companion object {
        private const val VIEW_TYPE_MONTH = 0
        private const val VIEW_TYPE_DAY = 1
    }
}
