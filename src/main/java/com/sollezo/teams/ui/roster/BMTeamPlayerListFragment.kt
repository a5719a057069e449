/*
 * Lists the players from the activity-scoped RosterViewModel. A tap only switches that view model
 * to Pager mode on the tapped player, and the fragment itself does no navigation. Both view
 * lifecycle overrides are final.
 */
package com.sollezo.teams.ui.roster

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.teams.R
import com.sollezo.teams.models.RosterMode
import com.sollezo.teams.viewmodels.RosterViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The team's players; tapping one opens the player pager on that player.
 */
open class BMTeamPlayerListFragment : Fragment() {

    /**
     * Scoped to the activity, so the list shows the players the roster screen loaded.
     */
    private val rosterViewModel by sharedViewModel<RosterViewModel>()

    /**
     * Created with the fragment, so it outlives a recreated view and keeps its last list until the
     * observer fires again.
     */
    private val playerListAdapter = BMTeamPlayerListAdapter { player ->
        rosterViewModel.setMode(RosterMode.Pager(player))
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bm_team_player_list, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.rvPlayers).adapter = playerListAdapter

        // Bound to viewLifecycleOwner, so a recreated view doesn't stack a second observer.
        rosterViewModel.players.nonNullObserve(viewLifecycleOwner) { players ->
            playerListAdapter.players = players
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = BMTeamPlayerListFragment()
    }
}
