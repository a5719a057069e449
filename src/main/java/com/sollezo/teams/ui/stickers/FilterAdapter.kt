/*
 * Shows sticker images and passes the tapped sticker to the constructor callback. setStickers
 * copies the new list into the adapter's own and redraws all rows. Each bind loads the image with
 * Glide and sets a listener for that row's sticker.
 */
package com.sollezo.teams.ui.stickers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.sollezo.teams.R
import com.sollezo.teams.models.TeamSticker

/**
 * The team's stickers to pick from; a tap calls onClick with the sticker.
 */
class FilterAdapter(
        private val onClick: (TeamSticker) -> Unit
) : RecyclerView.Adapter<FilterAdapter.StickerHolder>() {

    private val stickers = mutableListOf<TeamSticker>()

    fun setStickers(stickers: List<TeamSticker>) {
        this.stickers.clear()
        this.stickers.addAll(stickers)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = stickers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sticker_filter, parent, false)
        return StickerHolder(view)
    }

    override fun onBindViewHolder(holder: StickerHolder, position: Int) {
        holder.bind(stickers[position])
    }

    inner class StickerHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(sticker: TeamSticker) {
            val ivSticker = itemView.findViewById<ImageView>(R.id.ivSticker)
            // Loading into a recycled ImageView replaces the request that the row had before.
            Glide.with(itemView)
                    .load(sticker.image)
                    .into(ivSticker)
            // Reset on every bind, so a recycled row passes its current sticker.
            itemView.setOnClickListener { onClick(sticker) }
        }
    }
}
