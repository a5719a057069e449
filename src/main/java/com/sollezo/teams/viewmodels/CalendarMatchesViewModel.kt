/*
 * Offers the repository's match list and a one-shot query that picks a window of matches around
 * today. getNearestCalendarMatches reads the stored matches, selects the window on an io thread
 * and hands the result to its callback on the main thread; errors only print a stack trace and the
 * callback is not called.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.db.entity.CalendarMatch
import com.sollezo.teams.repositories.CalendarRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date

class CalendarMatchesViewModel(
    private val calendarRepository: CalendarRepository
) : RxViewModel() {

    val matches: LiveData<List<CalendarMatch>> = calendarRepository.matches

    fun getTeamCalendarMatches(onComplete: (() -> Unit)? = null) {
        launch {
            calendarRepository.getTeamCalendar(onComplete)
        }
    }

    fun getNearestCalendarMatches(
        nearest: Int,
        onComplete: (List<CalendarMatch>) -> Unit
    ) {
        launch {
            // An empty list is passed through unchanged instead of being searched.
            calendarRepository.getMatches()
                .map { matches ->
                    matches.takeIf { it.isNotEmpty() }?.let {
                        // Midnight at the start of today, so matches later today compare as after
                        // it, not before.
                        val currentDate = Calendar.getInstance().run {
                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                            time
                        }

                        // Last match before today, otherwise the first one after today, otherwise
                        // the first match.
                        val previousMatchIndex = matches.indexOfLast { match ->
                            match.date?.toLong()?.let {
                                // The date is read as seconds and scaled by 1000 to the
                                // milliseconds Date expects; a match with no date never counts.
                                Date(1000L * it).before(currentDate)
                            } ?: false
                        }.takeIf { it >= 0 } ?: matches.indexOfFirst { match ->
                            match.date?.toLong()?.let {
                                Date(1000L * it).after(currentDate)
                            } ?: false
                        }.coerceAtLeast(0)

                        // Keeps the window inside the list: with 10 matches, start 8 and nearest
                        // 3, 8 + 3 exceeds lastIndex 9, so the last three (indices 7 to 9) are
                        // returned. If nearest is larger than the list, takeLast returns the whole
                        // list.
                        if (previousMatchIndex + nearest > matches.lastIndex) {
                            matches.takeLast(nearest)
                        } else {
                            // subList returns a view backed by matches rather than a copy.
                            matches.subList(previousMatchIndex, previousMatchIndex + nearest)
                        }
                    } ?: matches
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result -> onComplete(result) },
                    { error -> error.printStackTrace() }
                )
        }
    }
}
