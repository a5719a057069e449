package com.sollezo.teams.ui.media

import com.sollezo.teams.models.MediaItem

/**
 * An item of the news feed: a news item, or a custom item (an ad) that a MediaDataSource subclass
 * inserts.
 */
sealed class TeamMediaAdapterItem {
    class TeamMediaItem(val item: MediaItem) : TeamMediaAdapterItem()
    open class CustomItem : TeamMediaAdapterItem()
}
