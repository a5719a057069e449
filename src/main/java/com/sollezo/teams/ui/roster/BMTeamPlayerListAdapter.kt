/*
 * Shows one roster row per TeamPlayer and passes the tapped player to the constructor callback.
 * Assigning players redraws every row, and each bind sets the texts, the photo and a click
 * listener for that row's player.
 */
package com.sollezo.teams.ui.roster

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sollezo.teams.R
import com.sollezo.teams.models.TeamPlayer

/**
 * One row per player (photo, number, name, position); a tap calls onPlayerClick.
 */
class BMTeamPlayerListAdapter(
    private val onPlayerClick: (TeamPlayer) -> Unit
) : RecyclerView.Adapter<BMTeamPlayerListAdapter.PlayerHolder>() {

    /**
     * The given list is kept as is, not copied, and the setter notifies the RecyclerView at once,
     * so assign it on the main thread.
     */
    var players: List<TeamPlayer> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = players.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bm_team_player, parent, false)
        return PlayerHolder(view)
    }

    override fun onBindViewHolder(holder: PlayerHolder, position: Int) {
        holder.bind(players[position])
    }

    inner class PlayerHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(player: TeamPlayer) {
            itemView.findViewById<TextView>(R.id.tvPlayerNumber).text = player.number?.toString() ?: ""
            itemView.findViewById<TextView>(R.id.tvPlayerName).text = player.name ?: ""
            itemView.findViewById<TextView>(R.id.tvPlayerPosition).text = player.position ?: ""
            // Loading into a recycled ImageView replaces the request that the row had before.
            Glide.with(itemView)
                .load(player.image)
                .apply(RequestOptions().placeholder(R.drawable.teams_bg_team_player_placeholder))
                .into(itemView.findViewById<ImageView>(R.id.ivPlayer))
            // Replaced on every bind, so a recycled row reports its current player.
            itemView.setOnClickListener { onPlayerClick(player) }
        }
    }
}
