/*
 * Robolectric tests that start the app through SantosTest, take the basketball repository and view
 * models from Koin, and check them against the seeded backend data. They cover loading seasons and
 * rounds, switching season, and filtering standings by conference. Each test waits with waitUntil
 * for the asynchronous loads to post their values.
 */
package com.sollezo.basketball

import com.sollezo.basketball.repositories.BMBasketballRepository
import com.sollezo.basketball.viewmodels.BMBasketBallSeasonsViewModel
import com.sollezo.basketball.viewmodels.BMBasketBallStandingsViewModel
import com.sollezo.basketball.viewmodels.BMBasketballStandingItem
import com.sollezo.basketball.viewmodels.StandingConference
import com.sollezo.santossanluispotosi.SantosTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner

/** The seasons and the repository's calls, and the standings' conference rule. */
@RunWith(RobolectricTestRunner::class)
class BasketballTest : SantosTest() {

    /**
     * Being a getter, it asks for the Koin context that is current each time it is used.
     */
    private val koin get() = StandAloneContext.getKoin()

    @Test
    fun `seasons load with the current season and round, and switching season loads its rounds`() {
        val repo = koin.get<BMBasketballRepository>()
        val seasons = koin.get<BMBasketBallSeasonsViewModel>()
        // The seasons view model loads asynchronously; rounds being set is what this test takes as
        // the load being done.
        waitUntil { seasons.seasonRounds.value != null }
        assertEquals(listOf("Temporada 2025", "Temporada 2026"), seasons.seasons.value!!.map { it.name })
        assertEquals(repo.getSeasons().value, seasons.seasons.value)
        // The current season and round are those of the last game played.
        assertEquals("Temporada 2026", repo.getCurrentSeason().value!!.name)
        assertEquals("Jornada 7", repo.getCurrentRound().value!!.name)
        // The current season has fourteen rounds, named Jornada 1 to Jornada 14.
        assertEquals((1..14).map { "Jornada $it" }, repo.getSeasonRounds().value!!.map { it.name })

        seasons.setCurrentSeason(seasons.seasons.value!!.first())
        // Choosing the first season reloads the rounds. That season has two, so a size of 2 marks
        // the switch as done.
        waitUntil { seasons.seasonRounds.value!!.size == 2 }
        assertEquals(listOf(201 to 6, 202 to 6), seasons.seasonRounds.value!!.map { it.id to it.id_season })
        assertEquals("Temporada 2025", repo.getCurrentSeason().value!!.name)
    }

    @Test
    fun `a conference chosen before the standings arrive filters them and keeps every section's header`() {
        val standings = koin.get<BMBasketBallStandingsViewModel>()
        // The conference is set before getStandings, which checks that it still filters data
        // arriving later.
        standings.setConference(StandingConference.WEST)
        standings.getStandings(7)
        waitUntil { standings.standings.value!!.isNotEmpty() }
        val items = standings.standings.value!!
        assertEquals(listOf("Puntos", "Ofensiva", "Defensiva", "Tabla de Posiciones como local", "Tabla de Posiciones como visitante"),
            items.filterIsInstance<BMBasketballStandingItem.Header>().map { it.title })
        val teams = items.map {
            when (it) {
                is BMBasketballStandingItem.Header -> null
                is BMBasketballStandingItem.Points -> it.item.team
                is BMBasketballStandingItem.OD -> it.item.team
                is BMBasketballStandingItem.LV -> it.item.team
            }
        }.filterNotNull()
        // There are twenty team rows in all, spread over the Points, OD and LV kinds.
        assertEquals(20, teams.size)
        assertEquals(setOf("Zona Oeste"), teams.map { it.conferenceName }.toSet())

        standings.setConference(StandingConference.EAST)
        // Switching conference refilters at once, with no wait. It gives 25 rows including the 5
        // headers, and four eastern teams in the points table.
        assertEquals(25, standings.standings.value!!.size)
        assertEquals(listOf("Lobos de la Sierra", "Delfines del Golfo", "Jaguares del Sureste", "Coyotes de la Capital").sorted(),
            standings.standings.value!!.filterIsInstance<BMBasketballStandingItem.Points>().map { it.item.team.name }.sorted())
    }
}
