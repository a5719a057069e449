/*
 * Keeps a team's calendar matches in the local database and mirrors them to observers. A mediator
 * LiveData forwards every emission of the DAO's match query. A refresh downloads the calendar,
 * copies each match's home and away team into plain fields, and replaces the stored rows in one
 * transaction. Observers then see the new rows through the DAO query. A refresh starts as soon as
 * an instance is constructed.
 */
package com.sollezo.teams.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.sollezo.core.extensions.with
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.teams.datasources.SollezoTeamDataSource
import com.sollezo.teams.db.SollezoTeamDatabase
import com.sollezo.teams.db.entity.CalendarMatch
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

class CalendarRepositoryImpl(
        private val teamID: String,
        val teamDatabase: SollezoTeamDatabase,
        private val calendarDataSource: SollezoTeamDataSource,
        private val schedulerProvider: SchedulerProvider
) : CalendarRepository {

    private val _matches = MediatorLiveData<List<CalendarMatch>>()
    override val matches: LiveData<List<CalendarMatch>> get() = _matches

    init {
        this._matches.addSource(this.teamDatabase.calendarMatchDao().getCalendarMatches()) {
            this._matches.value = it
        }

        this.getTeamCalendar()
    }

    override fun getTeamCalendar(onComplete: (() -> Unit)?): Disposable {
        val source =
                this.calendarDataSource.getTeamCalendar(this.teamID).flatMapCompletable {
                    Completable.fromAction {
                        // Copies each nested team's id, name, short name and logo onto the match;
                        // a missing team leaves all four fields null.
                        it.forEach { match ->
                            match.awayTeamId = match.awayTeam?.id
                            match.awayTeamName = match.awayTeam?.name
                            match.awayTeamShortName = match.awayTeam?.shortName
                            match.awayTeamLogo = match.awayTeam?.logo
                            match.homeTeamId = match.homeTeam?.id
                            match.homeTeamName = match.homeTeam?.name
                            match.homeTeamShortName = match.homeTeam?.shortName
                            match.homeTeamLogo = match.homeTeam?.logo
                        }

                        // Delete and insert run in one transaction so the replacement is committed
                        // together. cleanMatches receives the downloaded ids; for example, server
                        // ids [a, b] with stored [a, b, c] passes [a, b].
                        this.teamDatabase.runInTransaction {
                            it.toTypedArray().apply {
                                val calendarMatchDao = this@CalendarRepositoryImpl.teamDatabase.calendarMatchDao()
                                // Remove unused matches
                                calendarMatchDao.cleanMatches(this.map { it.id }.toTypedArray())
                                // Update db
                                calendarMatchDao.insertItem(*this)
                            }
                        }
                    }

                }

        // onComplete runs only on success; errors are printed and the callback is not invoked.
        return source
                .with(this.schedulerProvider)
                .subscribe(
                        { onComplete?.invoke() },
                        { it.printStackTrace() }
                )
    }

    /**
     * Reads once straight from the DAO, unlike matches, which keeps updating.
     */
    override fun getMatches(): Single<List<CalendarMatch>> {
        return this.teamDatabase.calendarMatchDao().getMatches()
    }

}
