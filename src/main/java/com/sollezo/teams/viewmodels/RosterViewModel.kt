/*
 * Tracks how a team's roster is displayed and loads its players from the data source on the
 * scheduler provider's threads. The mode starts as List, and players holds no value until
 * getTeamRoster succeeds.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollezo.core.extensions.with
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.datasources.SollezoTeamDataSource
import com.sollezo.teams.models.RosterMode
import com.sollezo.teams.models.TeamPlayer

class RosterViewModel(private val teamId: String,
                      private val dataSource: SollezoTeamDataSource,
                      private val schedulerProvider: SchedulerProvider) : RxViewModel() {

    private val _mode = MutableLiveData<RosterMode>()
    val mode: LiveData<RosterMode> = _mode

    init {
        _mode.value = RosterMode.List
    }

    private val _players = MutableLiveData<List<TeamPlayer>>()
    val players: LiveData<List<TeamPlayer>> = _players

    fun setMode(mode: RosterMode) {
        _mode.value = mode
    }

    fun getTeamRoster() = launch {
        // Each success replaces the whole player list. Errors are only printed, so players keeps
        // whatever it held before.
        dataSource.getTeamPlayers(teamId).with(schedulerProvider).subscribe({
            _players.value = it
        }, {
            it.printStackTrace()
        })
    }

}
