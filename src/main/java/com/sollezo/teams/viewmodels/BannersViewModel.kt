/*
 * Exposes the repository's sponsor list plus a separately held current banner, which callers
 * either set directly or step through the list in a cycle with nextBanner. Both paths publish
 * through postValue, so they may be called from any thread.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.models.Sponsor
import com.sollezo.teams.repositories.BannerRepository

class BannersViewModel(
    private val bannerRepository: BannerRepository
) : RxViewModel() {

    val sponsors: LiveData<List<Sponsor>> = bannerRepository.sponsors

    private val _currentBanner: MutableLiveData<Sponsor> = MutableLiveData()

    /**
     * Position in sponsors of the banner last picked by nextBanner; setCurrentBanner leaves it
     * unchanged.
     */
    private var currentBannerIndex = 0

    val currentBanner: LiveData<Sponsor>
        get() = _currentBanner

    fun setCurrentBanner(banner: Sponsor) {
        _currentBanner.postValue(banner)
    }

    fun nextBanner() {
        val banners = sponsors.value
        // Does nothing while the list is unloaded or empty, so the index never moves over an empty
        // list.
        if (banners != null && banners.isNotEmpty()) {
            ++currentBannerIndex
            // Wraps around: with three sponsors, index 2 becomes 3, which exceeds lastIndex 2, so
            // it resets to 0.
            if (currentBannerIndex > banners.lastIndex) {
                currentBannerIndex = 0
            }
            _currentBanner.postValue(banners[currentBannerIndex])
        }
    }

    fun getTeamSponsors() {
        launch {
            bannerRepository.getTeamSponsors()
        }
    }
}
