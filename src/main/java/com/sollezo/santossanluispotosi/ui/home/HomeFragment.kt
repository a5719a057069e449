/*
 * Inflates the home layout and wires its two buttons: one starts the roster screen and the other
 * starts the standings screen, both from the fragment's context.
 */
package com.sollezo.santossanluispotosi.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.sollezo.santossanluispotosi.R
import com.sollezo.santossanluispotosi.ui.roster.RosterActivity
import com.sollezo.santossanluispotosi.ui.standings.StandingsActivity

/**
 * Home tab: the nearest-matches pager (HomeMatchPagerFragment, placed by the layout) and the
 * entries to the roster and standings screens.
 */
class HomeFragment : Fragment() {

    companion object {
        /**
         * Makes newInstance callable from Java as a static method.
         */
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wired in onViewCreated because the buttons exist only after inflation; requireView()
        // returns the same view passed in.
        requireView().findViewById<View>(R.id.btnRoster).setOnClickListener {
            RosterActivity.start(requireContext())
        }
        requireView().findViewById<View>(R.id.btnStandings).setOnClickListener {
            StandingsActivity.start(requireContext())
        }
    }
}
