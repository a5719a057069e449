/*
 * Hosts the roster screen and swaps a player list and a player pager in one container according to
 * the shared view model's mode. An observer on mode replaces the child fragment and reconfigures
 * the toolbar's navigation button for each mode. The roster is requested after that observer is
 * registered. Pausing resets the mode to list, and subclasses can supply their own list and pager
 * fragments through the two factories.
 */
package com.sollezo.teams.ui.roster

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.teams.R
import com.sollezo.teams.models.RosterMode
import com.sollezo.teams.models.TeamPlayer
import com.sollezo.teams.viewmodels.RosterViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

open class BMTeamRosterFragment : Fragment() {

    /**
     * Shared at activity scope with BMTeamPlayerPagerFragment, so mode changes and roster data
     * reach both.
     */
    private val rosterViewModel by sharedViewModel<RosterViewModel>()

    /**
     * When true, the list-mode toolbar shows a back icon that backs out of the activity;
     * newInstance defaults it to false.
     */
    private val closesActivity by argument<Boolean>(ARG_CLOSES_ACTIVITY)

    protected open val playerListFragmentFactory: () -> BMTeamPlayerListFragment = {
        BMTeamPlayerListFragment.newInstance()
    }

    protected open val playerPagerFragmentFactory: (TeamPlayer) -> BMTeamPlayerPagerFragment = { player ->
        BMTeamPlayerPagerFragment.newInstance(player)
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_roster, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each mode emission commits one transaction that replaces whatever is in rosterContainer.
        // A mode that is neither List nor Pager still commits, with nothing added.
        rosterViewModel.mode.nonNullObserve(viewLifecycleOwner) { mode ->
            val transaction = childFragmentManager.beginTransaction()

            if (mode == RosterMode.List) {
                // With closesActivity false the icon is cleared, though the click listener below
                // is still set.
                view.findViewById<Toolbar>(R.id.toolbar).navigationIcon =
                    if (closesActivity) ContextCompat.getDrawable(context!!, R.drawable.ic_back) else null
                view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                    requireActivity().onBackPressed()
                }
                transaction.replace(
                    R.id.rosterContainer,
                    playerListFragmentFactory()
                )
            } else if (mode is RosterMode.Pager) {
                // In pager mode the back icon is always shown, and it returns to the list instead
                // of leaving the activity.
                view.findViewById<Toolbar>(R.id.toolbar).navigationIcon =
                    ContextCompat.getDrawable(context!!, R.drawable.ic_back)
                view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                    // Setting List makes the mode observer fire again, which replaces the pager
                    // with the list.
                    rosterViewModel.setMode(RosterMode.List)
                }
                // The is check smart-casts mode, so selectedPlayer is available, and the pager
                // opens on that player.
                transaction.replace(
                    R.id.rosterContainer,
                    playerPagerFragmentFactory(mode.selectedPlayer)
                )
            }

            transaction.commit()
        }

        // Requests the roster on every view creation, after the mode observer is attached.
        rosterViewModel.getTeamRoster()
    }

    override fun onPause() {
        // Coming back to this screen starts on the list rather than on the pager that was last
        // open.
        rosterViewModel.setMode(RosterMode.List)
        super.onPause()
    }

    companion object {
        private const val ARG_CLOSES_ACTIVITY = "CLOSES_ACTIVITY"

        @JvmStatic
        fun newInstance(closesActivity: Boolean = false) = BMTeamRosterFragment().withArguments(
            ARG_CLOSES_ACTIVITY to closesActivity
        )
    }
}
