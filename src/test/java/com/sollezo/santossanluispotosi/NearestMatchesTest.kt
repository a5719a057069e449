package com.sollezo.santossanluispotosi

import com.sollezo.basketball.models.BMBasketballEvent
import com.sollezo.basketball.models.BMBasketballGame
import com.sollezo.basketball.models.BMBasketballGameParticipant
import com.sollezo.santossanluispotosi.viewmodels.HomeMatchesPagerViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The rule of Home's pager: which (at most 3) matches it shows and on which one it opens. */
@RunWith(RobolectricTestRunner::class)
class NearestMatchesTest {

    /** Games 1, 2, ... played [days] from today (0 = today) at [time]. */
    private fun games(vararg days: Int, time: String = "12:00:00") = days.mapIndexed { i, d ->
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d) }.time)
        val team = BMBasketballGameParticipant(i, "Equipo", "")
        BMBasketballGame(i + 1, i + 1, 0, 0, "", "", 1, 1, 2, i, "", "A", "B", team, team,
            BMBasketballEvent(i, "", "", "", "", date, date, time, time))
    }

    /** The ids in the window and the index the pager opens on. */
    private fun nearest(games: List<BMBasketballGame>) = HomeMatchesPagerViewModel().run {
        setNearestMatches(games)
        matches.value!!.map { it.id } to matchIndex
    }

    @Test
    fun `the window anchors on the last match up to today and opens on the last played one`() {
        assertEquals(listOf(3, 4, 5) to 0, nearest(games(-3, -2, -1, 1, 2, 3)))
        assertEquals(listOf(2, 3, 4) to 2, nearest(games(-4, -3, -2, -1)))
        assertEquals(listOf(1, 2) to 0, nearest(games(-1, 1)))
        // A match later today counts as today's: the window starts on it.
        assertEquals(listOf(2, 3, 4) to 0, nearest(games(-1, 0, 1, 2, time = "23:59:58")))
    }

    @Test
    fun `with no match played yet or none at all the index is -1`() {
        assertEquals(listOf(1, 2, 3) to -1, nearest(games(1, 2, 3, 4)))
        assertEquals(emptyList<Int>() to -1, nearest(games()))
    }
}
