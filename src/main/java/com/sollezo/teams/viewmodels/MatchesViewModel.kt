/*
 * Exposes the repository's match list and lets callers ask the repository to refresh the team
 * calendar, passing no completion callback.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.db.entity.CalendarMatch
import com.sollezo.teams.repositories.CalendarRepository

class MatchesViewModel(
    private val calendarRepository: CalendarRepository
) : RxViewModel() {

    val matches: LiveData<List<CalendarMatch>> = calendarRepository.matches

    fun loadMatches() {
        launch {
            calendarRepository.getTeamCalendar()
        }
    }
}
