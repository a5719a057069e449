/*
 * Shows related news items, each with its title and a Glide image tied to the fragment. A tap sets
 * that item on the fragment's view model and then calls getRelatedMedia on the same view model.
 */
package com.sollezo.teams.ui.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sollezo.teams.R
import com.sollezo.teams.models.MediaItem

/**
 * The related news under a media item; tapping one shows it in the fragment.
 */
class RelatedMediaAdapter(
        private val fragment: MediaDetailedFragment
) : RecyclerView.Adapter<RelatedMediaAdapter.RelatedMediaHolder>() {

    private val relatedMedia = mutableListOf<MediaItem>()

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list don't
     * reach the rows until the next call.
     */
    fun setRelatedMedia(media: List<MediaItem>) {
        relatedMedia.clear()
        relatedMedia.addAll(media)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = relatedMedia.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedMediaHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_related_media, parent, false)
        return RelatedMediaHolder(view)
    }

    override fun onBindViewHolder(holder: RelatedMediaHolder, position: Int) {
        holder.bind(relatedMedia[position])
    }

    inner class RelatedMediaHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(mediaItem: MediaItem) {
            itemView.findViewById<TextView>(R.id.tvRelatedTitle).text = mediaItem.title ?: ""
            // Tied to the fragment's lifecycle; the black placeholder shows while the image loads.
            Glide.with(fragment)
                    .load(mediaItem.image)
                    .apply(RequestOptions().placeholder(android.R.color.black).centerCrop())
                    .into(itemView.findViewById<ImageView>(R.id.ivRelatedMedia))
            // Replaced on every bind, so a recycled row opens its current item.
            itemView.setOnClickListener {
                fragment.mediaDetailedViewModel.setMediaItem(mediaItem)
                fragment.mediaDetailedViewModel.getRelatedMedia()
            }
        }
    }
}
