/*
 * Builds one pager page from a TeamPlayer kept in the fragment arguments. newInstance stores the
 * player under ARG_PLAYER, the key the argument delegate reads back, so pages must be created
 * through it. onCreateView and onViewCreated are final, so subclasses keep this layout and
 * binding.
 */
package com.sollezo.teams.ui.roster

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.teams.R
import com.sollezo.teams.models.TeamPlayer

/**
 * One page of the player pager: the player's photo and details.
 */
open class BMTeamPlayerFragment : Fragment() {

    /**
     * Backed by the ARG_PLAYER entry that newInstance puts in the arguments.
     */
    private val teamPlayer by argument<TeamPlayer>(ARG_PLAYER)

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bm_team_player, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val player = teamPlayer
        // Number, name and position fall back to an empty string, while age, height, weight and
        // nationality show "-".
        view.findViewById<TextView>(R.id.tvPlayerNumber).text = player.number?.toString() ?: ""
        view.findViewById<TextView>(R.id.tvPlayerName).text = player.name ?: ""
        view.findViewById<TextView>(R.id.tvPlayerPosition).text = player.position ?: ""
        view.findViewById<TextView>(R.id.tvPlayerAge).text = player.age?.toString() ?: "-"
        view.findViewById<TextView>(R.id.tvPlayerHeight).text = player.height?.toString() ?: "-"
        view.findViewById<TextView>(R.id.tvPlayerWeight).text = player.weight?.toString() ?: "-"
        view.findViewById<TextView>(R.id.tvPlayerNationality).text = player.nationality ?: "-"
        // The placeholder shows while the photo loads; the request follows this fragment's
        // lifecycle.
        Glide.with(this)
            .load(player.image)
            .apply(RequestOptions().placeholder(R.drawable.teams_bg_team_player_placeholder))
            .into(view.findViewById<ImageView>(R.id.ivPlayer))
    }

    companion object {
        const val ARG_PLAYER = "PLAYER"

        @JvmStatic
        fun newInstance(player: TeamPlayer) = BMTeamPlayerFragment().withArguments(
            ARG_PLAYER to player
        )
    }
}
