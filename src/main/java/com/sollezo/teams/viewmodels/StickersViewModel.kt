/*
 * Manages a team's sticker list and an on/off state for shop info. Init calls the toggle once
 * while the state is empty, which sets it to DISABLED, and each later call flips it.
 * getTeamStickers loads stickers on the provided schedulers and publishes them.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollezo.core.extensions.with
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.datasources.SollezoTeamDataSource
import com.sollezo.teams.models.TeamSticker

/*
 * Stickers View Model
 */

class StickersViewModel(
    private val teamId: String,
    private val dataSource: SollezoTeamDataSource,
    private val schedulerProvider: SchedulerProvider
) : RxViewModel() {

    private val _shopInfoState = MutableLiveData<ShopInfoState>()
    val shopInfoState: LiveData<ShopInfoState> = _shopInfoState

    private val _stickers = MutableLiveData<List<TeamSticker>>()
    val stickers: LiveData<List<TeamSticker>> = _stickers

    /**
     * This block must stay below the _shopInfoState declaration, since Kotlin runs initializers in
     * order and the field would not exist yet.
     */
    init {
        toggleShopInfo()
    }

    // With no state yet, the shop info starts disabled
    fun toggleShopInfo() {
        _shopInfoState.value = _shopInfoState.value?.let {
            when (it) {
                ShopInfoState.DISABLED -> ShopInfoState.ENABLED
                ShopInfoState.ENABLED -> ShopInfoState.DISABLED
            }
        } ?: run { ShopInfoState.DISABLED }
    }

    fun getTeamStickers() = launch {
        // Failures are printed and leave stickers unchanged.
        dataSource.getStickers(teamId).with(schedulerProvider).subscribe({
            _stickers.value = it
        }, {
            it.printStackTrace()
        })
    }

}
