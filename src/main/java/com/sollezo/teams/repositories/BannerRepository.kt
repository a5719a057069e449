/*
 * Declares a source of team sponsors, exposed as LiveData and loaded by a cancellable request.
 */
package com.sollezo.teams.repositories

import androidx.lifecycle.LiveData
import com.sollezo.teams.models.Sponsor
import io.reactivex.disposables.Disposable

interface BannerRepository {

    val sponsors: LiveData<List<Sponsor>>

    fun getTeamSponsors(): Disposable
}
