package com.sollezo.teams.models

import com.sollezo.teams.db.entity.CalendarMatch
import java.util.Date

/**
 * The cells of the team calendar: a month title, a blank cell before the first day of a month,
 * and a day with its match (null when the team doesn't play that day).
 */
sealed class BMTeamCalendarItem {
    class Month(val month: Date) : BMTeamCalendarItem()
    object Blank : BMTeamCalendarItem()
    class Day(val calendarMatch: CalendarMatch?, val day: Date) : BMTeamCalendarItem()
}
