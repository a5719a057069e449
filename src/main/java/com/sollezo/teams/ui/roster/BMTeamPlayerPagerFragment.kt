/*
 * Shows team players one per page in a swipeable pager, opened on a chosen player. When the view
 * is created it observes the activity-scoped roster view model's player list. Each emission is
 * sorted into fixed position groups, flattened into one list and handed to a new
 * PlayerPagerAdapter. The pager then jumps to the player passed in the arguments. Subclasses can
 * swap the per-page fragment through playerFragmentFactory.
 */
package com.sollezo.teams.ui.roster

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.teams.R
import com.sollezo.teams.models.TeamPlayer
import com.sollezo.teams.viewmodels.RosterViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

open class BMTeamPlayerPagerFragment : Fragment() {

    /**
     * Player whose page is shown first, read from the ARG_SELECTED_PLAYER argument that
     * newInstance stores and matched against the roster by equality.
     */
    private val selectedTeamPlayer by argument<TeamPlayer>(ARG_SELECTED_PLAYER)

    /**
     * Activity-scoped through Koin, so this is the same instance BMTeamRosterFragment observes and
     * switches modes on.
     */
    private val rosterViewModel by sharedViewModel<RosterViewModel>()

    /**
     * Builds the fragment for one page; open so a subclass can return its own page fragment.
     */
    protected open val playerFragmentFactory: (TeamPlayer) -> BMTeamPlayerFragment = { player ->
        BMTeamPlayerFragment.newInstance(player)
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bm_team_player_pager, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every non-null players emission while the view exists and rebuilds the whole
        // page list each time. The groups come out in the fixed order listed and null positions
        // come last, so [F1, G1, D1] becomes [G1, D1, F1].
        rosterViewModel.players.nonNullObserve(viewLifecycleOwner) { players ->
            val playersByPosition = players.groupBy { it.position }

            // Players ordered by position group; positions not listed here are left out
            val pagerPlayers = listOfNotNull(
                playersByPosition["GOALKEEPER"]?.let { getString(R.string.goalkeeper) to it },
                playersByPosition["DEFENDER"]?.let { getString(R.string.defense) to it },
                playersByPosition["MIDFIELDER"]?.let { getString(R.string.midfielder) to it },
                playersByPosition["FORWARD"]?.let { getString(R.string.forward) to it },
                playersByPosition["PITCHER"]?.let { getString(R.string.pitcher) to it },
                playersByPosition["CATCHER"]?.let { getString(R.string.catcher) to it },
                playersByPosition["INFIELD"]?.let { getString(R.string.infield) to it },
                playersByPosition["OUTFIELD"]?.let { getString(R.string.outfield) to it },
                playersByPosition["TECHNICAL"]?.let { getString(R.string.technical) to it },
                playersByPosition["PLAYMAKER"]?.let { getString(R.string.playmaker) to it },
                playersByPosition["ShootingGuard"]?.let { getString(R.string.shooting_guard) to it },
                playersByPosition["SmallForward"]?.let { getString(R.string.small_forward) to it },
                playersByPosition["Center"]?.let { getString(R.string.center) to it },
                playersByPosition[null]?.let { getString(R.string.players) to it }
            )
                .toMap()
                .values
                .toList()
                .flatten()

            // A fresh adapter replaces any earlier one on each emission, so pages are rebuilt from
            // the new list.
            view.findViewById<ViewPager>(R.id.vpPlayers).adapter = PlayerPagerAdapter(pagerPlayers)

            // indexOf relies on TeamPlayer equality and gives -1 when the selected player is not
            // among the grouped players.
            val selectedPlayerIndex = pagerPlayers.indexOf(selectedTeamPlayer)
            // Passing false jumps straight to the page with no scroll animation.
            view.findViewById<ViewPager>(R.id.vpPlayers).setCurrentItem(selectedPlayerIndex, false)
        }
    }

    /**
     * Inner so it can reach childFragmentManager and playerFragmentFactory. The state adapter
     * keeps only nearby page fragments alive and saves the state of the rest.
     */
    inner class PlayerPagerAdapter(private val teamPlayers: List<TeamPlayer>) :
        FragmentStatePagerAdapter(childFragmentManager) {

        /**
         * Called by the pager whenever a page fragment is needed, with position in 0 until
         * getCount.
         */
        override fun getItem(position: Int): Fragment = playerFragmentFactory(teamPlayers[position])

        override fun getCount() = teamPlayers.size
    }

    companion object {
        /**
         * Shared key between newInstance, which writes it, and the selectedTeamPlayer delegate,
         * which reads it.
         */
        const val ARG_SELECTED_PLAYER = "SELECTED_PLAYER"

        @JvmStatic
        fun newInstance(teamPlayer: TeamPlayer) = BMTeamPlayerPagerFragment().withArguments(
            ARG_SELECTED_PLAYER to teamPlayer
        )
    }
}
