/*
 * Exposes one team's or one round's game list to the UI, alongside the repository's season rounds
 * and current round. Both fetch methods run the same chain: query the data source on an IO thread,
 * switch to the main thread, then overwrite games with the result's items. Whichever call finishes
 * last decides what games holds. Errors only print a stack trace and leave games unchanged.
 */
package com.sollezo.basketball.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.basketball.datasources.LNBPDataSource
import com.sollezo.basketball.models.BMBasketballGame
import com.sollezo.basketball.models.BMBasketballRound
import com.sollezo.basketball.repositories.BMBasketballRepository
import com.sollezo.core.viewmodels.RxViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BMBasketBallGamesViewModel(
    private val lnbpTeamId: Int,
    private val lnbpDataSource: LNBPDataSource,
    repo: BMBasketballRepository
) : RxViewModel() {

    val seasonRounds: LiveData<List<BMBasketballRound>> = repo.getSeasonRounds()
    val round: LiveData<BMBasketballRound> = repo.getCurrentRound()
    /**
     * Mutable so the fetch callbacks can set it; its value stays null until a fetch succeeds.
     */
    val games = MutableLiveData<List<BMBasketballGame>>()

    fun getTeamGames() {
        launch {
            lnbpDataSource.getGames(teamId = lnbpTeamId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        games.value = result.items
                    },
                    { error ->
                        error.printStackTrace()
                    }
                )
        }
    }

    fun getRoundGames(roundId: Int) {
        launch {
            // Filters by round instead of team; otherwise identical to getTeamGames, writing into
            // the same games LiveData.
            lnbpDataSource.getGames(roundId = roundId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        games.value = result.items
                    },
                    { error ->
                        error.printStackTrace()
                    }
                )
        }
    }

}
