/*
 * Declares team calendar access: a live match list, a refresh with an optional completion
 * callback, and a one-shot match query.
 */
package com.sollezo.teams.repositories

import androidx.lifecycle.LiveData
import com.sollezo.teams.db.entity.CalendarMatch
import io.reactivex.Single
import io.reactivex.disposables.Disposable

interface CalendarRepository {

    val matches: LiveData<List<CalendarMatch>>

    fun getTeamCalendar(onComplete: (() -> Unit)? = null): Disposable

    fun getMatches(): Single<List<CalendarMatch>>
}
