package com.sollezo.teams.db.dao

import androidx.lifecycle.LiveData
import com.sollezo.teams.db.entity.CalendarMatch
import io.reactivex.Single

interface CalendarMatchDao {

    fun cleanMatches(matchIDs: Array<String>)

    fun clear()

    fun delete(match: CalendarMatch)

    fun getMatches(): Single<List<CalendarMatch>>

    fun getCalendarMatches(): LiveData<List<CalendarMatch>>

    /**
     * vararg accepts any number of matches in one call.
     */
    fun insertItem(vararg match: CalendarMatch)

}
