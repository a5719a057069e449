/*
 * Exposes the repository's seasons and season rounds to the UI and passes the chosen season back
 * to the repository.
 */
package com.sollezo.basketball.viewmodels

import androidx.lifecycle.LiveData
import com.sollezo.basketball.models.BMBasketballRound
import com.sollezo.basketball.models.BMBasketballSeason
import com.sollezo.basketball.repositories.BMBasketballRepository
import com.sollezo.core.viewmodels.RxViewModel

class BMBasketBallSeasonsViewModel(private val repo: BMBasketballRepository): RxViewModel() {

    val seasons: LiveData<List<BMBasketballSeason>> = repo.getSeasons()
    val seasonRounds: LiveData<List<BMBasketballRound>> = repo.getSeasonRounds()

    /**
     * Nothing here updates seasonRounds directly; that list reflects whatever the repository's
     * LiveData emits.
     */
    fun setCurrentSeason(season: BMBasketballSeason) {
        repo.setCurrentSeason(season)
    }

}
