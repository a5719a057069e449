/*
 * Hosts the pager of game cards. Each time the fragment resumes, it asks the games view model to
 * load team games. Each non-null result goes to the shared HomeMatchesPagerViewModel through
 * setNearestMatches. Each list that model publishes rebuilds the pager adapter, rebinds the
 * indicator and jumps to matchIndex. The pages themselves are HomeMatchFragment instances that
 * read the same shared list by index.
 */
package com.sollezo.santossanluispotosi.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.sollezo.basketball.viewmodels.BMBasketBallGamesViewModel
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.custom.ViewPagerIndicator
import com.sollezo.santossanluispotosi.R
import com.sollezo.santossanluispotosi.viewmodels.HomeMatchesPagerViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeMatchPagerFragment : Fragment() {

    /**
     * Scoped to this fragment only. The matches model is shared with the activity so that child
     * pages can reach it.
     */
    private val viewModel: BMBasketBallGamesViewModel by viewModel()
    private val matchesViewModel: HomeMatchesPagerViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_match_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every non-null games emission is forwarded, so it is the shared model that picks which
        // games and which index are shown.
        viewModel.games.nonNullObserve(this) {
            matchesViewModel.setNearestMatches(it)
        }

        // A new adapter is built on each emission, so the page count always follows the newest
        // list. The captured list supplies only the count, not the page contents.
        matchesViewModel.matches.nonNullObserve(this) { bmBasketBallGames ->
            requireView().findViewById<ViewPager>(R.id.vpMatches).apply {
                // childFragmentManager is used because the pages are nested inside this fragment.
                // With this behaviour flag, only the visible page reaches the resumed state.
                adapter = object : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getItem(position: Int): Fragment {
                        return HomeMatchFragment.newInstance(position)
                    }

                    override fun getCount(): Int {
                        return bmBasketBallGames.size
                    }
                }
            }

            // The indicator is bound after the adapter is set, so that it picks up the new page
            // count.
            requireView().findViewById<ViewPagerIndicator>(R.id.vpIndicator).setUpWithViewPager(requireView().findViewById(R.id.vpMatches))

            // Passing false jumps to the chosen page without a scroll animation.
            requireView().findViewById<ViewPager>(R.id.vpMatches).setCurrentItem(matchesViewModel.matchIndex, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the games whenever the screen returns to the
        // foreground, and that starts the observer chain above.
        viewModel.getTeamGames()
    }
}
