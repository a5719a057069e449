/*
 * Fetches five standings tables for a season together, tags each team with its conference, and
 * flattens the tables into one list of section headers and rows. That full list is kept in
 * allStandings. standings publishes a filtered copy that keeps every header but only the rows of
 * the selected conference. Because getStandings reapplies the stored conference after loading,
 * setConference may be called before or after a load; called before, it publishes an empty list.
 */
package com.sollezo.basketball.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.basketball.datasources.LNBPDataSource
import com.sollezo.basketball.models.BMBasketballSeason
import com.sollezo.basketball.models.StandingsResponse
import com.sollezo.basketball.repositories.BMBasketballRepository
import com.sollezo.core.viewmodels.RxViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers

class BMBasketBallStandingsViewModel(private val lnbpDataSource: LNBPDataSource, repo : BMBasketballRepository) : RxViewModel() {

    val season: LiveData<BMBasketballSeason> = repo.getCurrentSeason()

    /**
     * Filtered rows that setConference rewrites on each call; holds no value until setConference
     * first runs.
     */
    val standings = MutableLiveData<List<BMBasketballStandingItem>>()
    /**
     * Unfiltered result of the last successful load; empty until one completes.
     */
    private var allStandings  = listOf<BMBasketballStandingItem>()
    /**
     * Remembered selection, so that a reload reapplies it; starts on EAST.
     */
    private var conference = StandingConference.EAST

    fun getStandings(seasonId: Int) {
        launch {
            // zip emits only after all five requests succeed; if any fails, the error handler just
            // prints the stack trace and the previous lists stay unchanged.
            Single.zip(
                    lnbpDataSource.getStandings(seasonId),
                    lnbpDataSource.getOffensiveStandings(seasonId),
                    lnbpDataSource.getDefensiveStandings(seasonId),
                    lnbpDataSource.getLocalStandings(seasonId),
                    lnbpDataSource.getVisitorStandings(seasonId),
                    Function5<StandingsResponse, StandingsResponse, StandingsResponse, StandingsResponse, StandingsResponse, List<BMBasketballStandingItem>> { s, os, ds, ls, vs ->
                        // Tag every team with its conference, taken from the season participants
                        s.items_standing.forEach{
                            it.team.conferenceName = s.item_season.participants?.firstOrNull { participant -> it.team.entity.id == participant.id }?.conference_name
                        }
                        // The other tables reuse the participants of the main response s; a team
                        // missing there, or a null participant list, leaves conferenceName null,
                        // so setConference drops that row.
                        os.items_standing.forEach{
                            it.team.conferenceName = s.item_season.participants?.firstOrNull { participant -> it.team.entity.id == participant.id }?.conference_name
                        }
                        ds.items_standing.forEach{
                            it.team.conferenceName = s.item_season.participants?.firstOrNull { participant -> it.team.entity.id == participant.id }?.conference_name
                        }
                        ls.items_standing.forEach{
                            it.team.conferenceName = s.item_season.participants?.firstOrNull { participant -> it.team.entity.id == participant.id }?.conference_name
                        }
                        vs.items_standing.forEach{
                            it.team.conferenceName = s.item_season.participants?.firstOrNull { participant -> it.team.entity.id == participant.id }?.conference_name
                        }
                        // Sections come in a fixed order, each header followed by its rows in the
                        // order returned, e.g. Puntos, then one Points row per team.
                        listOf(
                                BMBasketballStandingItem.Header("Puntos"),
                                *s.items_standing.map { BMBasketballStandingItem.Points(it) }.toTypedArray(),
                                BMBasketballStandingItem.Header("Ofensiva"),
                                *os.items_standing.map { BMBasketballStandingItem.OD(it) }.toTypedArray(),
                                BMBasketballStandingItem.Header("Defensiva"),
                                *ds.items_standing.map { BMBasketballStandingItem.OD(it) }.toTypedArray(),
                                BMBasketballStandingItem.Header("Tabla de Posiciones como local"),
                                *ls.items_standing.map { BMBasketballStandingItem.LV(it) }.toTypedArray(),
                                BMBasketballStandingItem.Header("Tabla de Posiciones como visitante"),
                                *vs.items_standing.map { BMBasketballStandingItem.LV(it) }.toTypedArray()
                        )
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        allStandings = it
                        // This runs on the main thread, which LiveData's value setter requires.
                        setConference(conference)
                    }, { it.printStackTrace() })
        }
    }

    fun setConference(conference: StandingConference) {
        this.conference = conference
        standings.value = allStandings.filter {
            // The when must cover every subtype of the sealed class, so a new row type will not
            // compile until it gets a rule. Headers always pass, so each section title shows even
            // with no matching rows. A row matches when its team's conferenceName equals the id;
            // for example, WEST keeps teams tagged Zona Oeste.
            when (it) {
                is BMBasketballStandingItem.Header -> true
                is BMBasketballStandingItem.Points -> it.item.team.conferenceName == conference.id
                is BMBasketballStandingItem.OD -> it.item.team.conferenceName == conference.id
                is BMBasketballStandingItem.LV -> it.item.team.conferenceName == conference.id
            }
        }
    }
}
