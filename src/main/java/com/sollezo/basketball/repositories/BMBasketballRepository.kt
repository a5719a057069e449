/*
 * Exposes basketball seasons, the current season and round, and that season's rounds as observable
 * LiveData, and lets a caller switch seasons.
 */
package com.sollezo.basketball.repositories

import androidx.lifecycle.LiveData
import com.sollezo.basketball.models.BMBasketballRound
import com.sollezo.basketball.models.BMBasketballSeason

interface BMBasketballRepository {
  fun getSeasons(): LiveData<List<BMBasketballSeason>>
  fun getCurrentSeason(): LiveData<BMBasketballSeason>
  fun getCurrentRound(): LiveData<BMBasketballRound>
  fun getSeasonRounds(): LiveData<List<BMBasketballRound>>
  fun setCurrentSeason(season: BMBasketballSeason)
}
