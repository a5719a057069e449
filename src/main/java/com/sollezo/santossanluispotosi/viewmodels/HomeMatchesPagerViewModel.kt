/*
 * Picks a window of at most three games around the current date for a home pager and publishes it
 * through matches. matchIndex points at the latest game in that window played today or earlier.
 * setNearestMatches assigns matchIndex before posting the list, so observers of matches read an
 * index that already fits the new window.
 */
package com.sollezo.santossanluispotosi.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.basketball.models.BMBasketballGame
import com.sollezo.core.extensions.isSameDay
import com.sollezo.core.viewmodels.RxViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class HomeMatchesPagerViewModel : RxViewModel() {

    val matches: LiveData<List<BMBasketballGame>>
        get() = _matches

    private val _matches: MutableLiveData<List<BMBasketballGame>> = MutableLiveData()

    var matchIndex: Int = 0

    fun setNearestMatches(matches: List<BMBasketballGame>) {
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Last match played today or earlier; otherwise the first one today or later
        var anchorIndex = matches.indexOfLast {
            val gameDate = dateFormatter.parse("${it.event.date_start} ${it.event.time_start}")!!
            gameDate.isSameDay(Date()) || gameDate.before(Date())
        }
        if (anchorIndex == -1) {
            anchorIndex = matches.indexOfFirst {
                val gameDate = dateFormatter.parse("${it.event.date_start} ${it.event.time_start}")!!
                gameDate.isSameDay(Date()) || gameDate.after(Date())
            }
        }
        // The window starts at the anchor, shifted left so it can hold three games. With 10 games
        // and anchor 4, it spans 4 to 6. With anchor 9, it spans 7 to 9. An empty list gives
        // anchor -1, start 0 and end 0, so the result is an empty list.
        val startMatch = max(0, min(anchorIndex, matches.size - 3))
        val endMatch = min(matches.size, anchorIndex + 3)
        val filteredMatches = matches.subList(startMatch, endMatch)
        // The index is relative to the window. It is -1 when the window holds only later games, as
        // when the fallback anchor was used.
        matchIndex = filteredMatches.indexOfLast {
            val gameDate = dateFormatter.parse("${it.event.date_start} ${it.event.time_start}")!!
            gameDate.isSameDay(Date()) || gameDate.before(Date())
        }
        _matches.value = filteredMatches
    }
}
