/*
 * Keeps seasons, current season, current round and season rounds in private MutableLiveData and
 * hands them out read-only. Construction starts one chained load: seasons, then the last game,
 * then the rounds of the season its round belongs to. Picking a season later replaces the rounds
 * through a separate request whose Disposable is kept in seasonRoundsLoad.
 */
package com.sollezo.basketball.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.basketball.datasources.LNBPDataSource
import com.sollezo.basketball.models.BMBasketballRound
import com.sollezo.basketball.models.BMBasketballSeason
import com.sollezo.core.extensions.with
import com.sollezo.core.rx.SchedulerProvider
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

class BMBasketballRepositoryImpl(private val schedulerProvider: SchedulerProvider,
                                 private val lnbpDataSource: LNBPDataSource) : BMBasketballRepository {

  private val _seasons: MutableLiveData<List<BMBasketballSeason>> = MutableLiveData()
  private val _currentSeason: MutableLiveData<BMBasketballSeason> = MutableLiveData()
  private val _currentRound: MutableLiveData<BMBasketballRound> = MutableLiveData()
  private val _seasonRounds: MutableLiveData<List<BMBasketballRound>> = MutableLiveData()
  /**
   * Holds only the request from loadSeasonRounds; the chained load started in init is not stored
   * here.
   */
  private var seasonRoundsLoad: Disposable? = null

  init {
    loadSeasons()
  }

  override fun getSeasons(): LiveData<List<BMBasketballSeason>> = _seasons
  override fun getCurrentSeason(): LiveData<BMBasketballSeason> = _currentSeason
  override fun getCurrentRound(): LiveData<BMBasketballRound> = _currentRound
  override fun getSeasonRounds(): LiveData<List<BMBasketballRound>> = _seasonRounds

  private fun loadSeasons() {
    lnbpDataSource
      .getSeasons()
      .flatMapCompletable { seasons ->
        _seasons.postValue(seasons.items)
        // The first item of the last game decides the current round; an empty item list makes
        // first() throw, ending the chain in the error handler after seasons were already posted.
        lnbpDataSource
          .getLastGame()
          .map { it.item.first() }
          .flatMapCompletable { game ->
            _currentRound.postValue(game.round)
            // The current season is the one the last game's round belongs to
            val season = seasons.items.firstOrNull { game.round?.id_season == it.id }
            // With no matching season, the current season and season rounds stay unset, while
            // seasons and current round are already posted.
            if (season != null) {
              _currentSeason.postValue(season)
              lnbpDataSource
                .getSeasonRounds(season.id)
                .map { _seasonRounds.postValue(it.items) }
                .ignoreElement()
            } else {
              Completable.complete()
            }
          }
      }
      .with(schedulerProvider)
      .subscribe({}, { t -> t.printStackTrace() })
  }

  override fun setCurrentSeason(season: BMBasketballSeason) {
    // The season is posted at once, but getSeasonRounds keeps the previous season's rounds until
    // the new request answers.
    _currentSeason.postValue(season)
    loadSeasonRounds(season)
  }

  private fun loadSeasonRounds(season: BMBasketballSeason) {
    // A season picked before the previous one's rounds arrive drops that request, so its late
    // answer can't overwrite the rounds of the season now current.
    seasonRoundsLoad?.dispose()
    seasonRoundsLoad = lnbpDataSource
      .getSeasonRounds(season.id)
      .with(schedulerProvider)
      .subscribe({ rounds -> _seasonRounds.postValue(rounds.items) }, { t -> t.printStackTrace() })
  }
}
