/*
 * Fetches a team's banners over REST, using a fixed action name and this repository's team id. It
 * keeps only items whose type is 4 and publishes them through a read-only LiveData backed by a
 * private mutable one.
 */
package com.sollezo.teams.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.core.extensions.with
import com.sollezo.core.models.BMRestRequest
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.teams.datasources.SollezoRestTeamDataSource
import com.sollezo.teams.models.Sponsor
import io.reactivex.disposables.Disposable

class BannerRepositoryImpl(
        private val teamID: String,
        private val dataSource: SollezoRestTeamDataSource,
        private val schedulerProvider: SchedulerProvider
) : BannerRepository {

    private val _sponsors = MutableLiveData<List<Sponsor>>()
    override val sponsors: LiveData<List<Sponsor>>
        get() = _sponsors

    override fun getTeamSponsors(): Disposable {
        val source = dataSource.getTeamSponsors(
                BMRestRequest(
                        action = "getTeamBanners",
                        team_id = teamID
                )
        )

        // On success the filtered list replaces the LiveData value, so an empty result clears it.
        // Errors are only printed and leave the last value in place.
        return source.with(schedulerProvider)
                .subscribe(
                        { _sponsors.value = it.filter { it.type == 4 } },
                        { it.printStackTrace() }
                )
    }

}
