/*
 * Shows one game as a pager page. The fragment keeps only its page index in its arguments and
 * reads the game from the matches list in a view model it shares with its host, so that list must
 * already hold a value when the view is created. It joins and parses the game's start date and
 * time once, and uses the result both to decide whether scores are visible and to fill the date
 * label. It then loads both team logos with Glide and fills the league, round, team and score
 * labels.
 */
package com.sollezo.santossanluispotosi.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.santossanluispotosi.R
import com.sollezo.santossanluispotosi.viewmodels.HomeMatchesPagerViewModel
import com.bumptech.glide.Glide

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeMatchFragment : Fragment() {

    companion object {
        /**
         * This is the key that newInstance writes and the position delegate reads back.
         */
        private const val ARG_POSITION = "POSITION"

        @JvmStatic
        fun newInstance(position: Int): HomeMatchFragment {
            // Only the index is stored, not the game itself, so the game is looked up again in the
            // shared list each time the view is created.
            return HomeMatchFragment().withArguments(
                ARG_POSITION to position
            )
        }
    }

    /**
     * Koin's sharedViewModel resolves the instance scoped to the host activity, which is the same
     * object HomeMatchPagerFragment fills.
     */
    private val matchesViewModel: HomeMatchesPagerViewModel by sharedViewModel()
    private val position by argument<Int>(ARG_POSITION)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_match, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When matches has no value yet, the fragment returns early and the views keep their
        // layout defaults.
        val bmBasketBallGame = matchesViewModel.matches.value?.get(position) ?: return
        // date_start and time_start are joined with one space to fit this pattern. The text is
        // read in the device's default locale.
        val date = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        ).parse(bmBasketBallGame.event.date_start + " " + bmBasketBallGame.event.time_start)

        // Scores appear once a game is live or its start lies in the past. A game that has not
        // started yet keeps them hidden.
        val showScore = bmBasketBallGame.event.is_live || date.before(Date())

        // INVISIBLE rather than GONE keeps the space for the scores, so the team names don't shift
        // when scores appear.
        val visibilityScoreText = if (showScore) View.VISIBLE else View.INVISIBLE

        requireView().findViewById<TextView>(R.id.tvHomeScore).visibility = visibilityScoreText
        requireView().findViewById<TextView>(R.id.tvAwayScore).visibility = visibilityScoreText

        requireView().findViewById<ImageView>(R.id.ivHome)?.let {
            Glide.with(it)
                .load("https://api.example/${bmBasketBallGame.team_1?.full_url_logo}")
                .into(it)
        }
        requireView().findViewById<ImageView>(R.id.ivAway)?.let {
            Glide.with(it)
                .load("https://api.example/${bmBasketBallGame.team_2?.full_url_logo}")
                .into(it)
        }
        requireView().findViewById<TextView>(R.id.tvLeagueInfo)?.text = bmBasketBallGame.round?.season?.name ?: ""
        requireView().findViewById<TextView>(R.id.tvRound)?.text = bmBasketBallGame.round?.name ?: ""
        // Unlike the scores, the round label is removed from the layout entirely when the game has
        // no round.
        requireView().findViewById<TextView>(R.id.tvRound).visibility = if( bmBasketBallGame.round==null )View.GONE else View.VISIBLE
        // When team_1 is null, the raw participant_a text is shown instead, and the same rule
        // applies to team_2 with participant_b.
        requireView().findViewById<TextView>(R.id.tvHome)?.text = bmBasketBallGame.team_1?.name ?: bmBasketBallGame.participant_a
        requireView().findViewById<TextView>(R.id.tvHomeScore)?.text = bmBasketBallGame.score_1.toString()
        requireView().findViewById<TextView>(R.id.tvAway)?.text = bmBasketBallGame.team_2?.name ?: bmBasketBallGame.participant_b
        requireView().findViewById<TextView>(R.id.tvAwayScore)?.text = bmBasketBallGame.score_2.toString()
        // The same parsed instant is shown in a shorter day-first pattern, with the literal suffix
        // Hrs.
        requireView().findViewById<TextView>(R.id.tvDateTime)?.text = SimpleDateFormat("dd-MM-yy HH:mm 'Hrs'", Locale.getDefault()).format(date)
    }
}
