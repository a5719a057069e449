/*
 * Holds the media item being viewed and a related-news list built from one repository request of
 * 10 items. Call setMediaItem before getRelatedMedia so the filter has an id to compare against.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.repositories.MediaRepository

class MediaDetailedViewModel(private val mediaRepository: MediaRepository) : RxViewModel() {

    private val _currentMediaItem = MutableLiveData<MediaItem>()
    val currentMediaItem: LiveData<MediaItem> = _currentMediaItem

    private val _relatedNews = MutableLiveData<List<MediaItem>>()
    val relatedNews: LiveData<List<MediaItem>> = _relatedNews

    fun setMediaItem(mediaItem: MediaItem) {
        _currentMediaItem.value = mediaItem
    }

    // Related news leave out the item that is currently shown
    fun getRelatedMedia() = launch {
        mediaRepository.getNews(10) {
            // A null response leaves the previous list in place, and with no item set the ids are
            // compared against null.
            it.response?.let { _relatedNews.value = it.filter { it.id != currentMediaItem.value?.id } }
        }
    }
}
