/*
 * Shows one round's basketball games in a list and reloads them from a shared view model on
 * pull-to-refresh and every minute while the fragment is resumed. The round id travels through the
 * fragment arguments written by newInstance and is passed to each getRoundGames call. Results come
 * back through the view model's games LiveData, whose observer swaps the adapter's whole list and
 * ends the loading and refreshing indicators. onResume starts the polling loop and onPause removes
 * it, so reloads run only between those two callbacks. Each row parses the event's start date and
 * time once, then uses that value both to decide whether scores show and to print the start time.
 */
package com.sollezo.basketball.ui.results

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollezo.basketball.R
import com.sollezo.basketball.models.BMBasketballGame
import com.sollezo.basketball.viewmodels.BMBasketBallGamesViewModel
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.bumptech.glide.Glide
import org.koin.androidx.viewmodel.ext.android.viewModelByClass
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BMBasketballRoundFragment : Fragment() {

    /**
     * Read from the arguments bundle under ARG_ROUND_ID, so the fragment should be built through
     * newInstance.
     */
    private val roundId: Int by argument(ARG_ROUND_ID)
    private val gamesViewModel: BMBasketBallGamesViewModel by viewModelByClass(BMBasketBallGamesViewModel::class)

    private val adapter = object : RecyclerView.Adapter<GameHolder>() {
        private val items = mutableListOf<BMBasketballGame>()
        // Replaces the list wholesale rather than diffing, so every visible row rebinds; five
        // games followed by three leaves a count of three.
        fun setGames(games: List<BMBasketballGame>) {
            this.items.clear()
            this.items.addAll(games)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameHolder =
            GameHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bm_basketball_results_game, parent, false))
        override fun getItemCount(): Int = items.count()
        override fun onBindViewHolder(holder: GameHolder, position: Int) = holder.bind(items[position])
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * the refresh runnable runs there.
     */
    private val refreshHandler = Handler()

    // Reloads the round's games and schedules itself again every minute
    private val refreshRunnable = object : Runnable {
        override fun run() {
            gamesViewModel.getRoundGames(roundId)
            // Re-posting the same instance is what keeps the loop going; removing it in onPause is
            // the only thing that stops it.
            refreshHandler.postDelayed(this, 60000L)
        }
    }

    companion object {
        private const val ARG_ROUND_ID = "ROUND_ID"

        @JvmStatic
        fun newInstance(roundId: Int) = BMBasketballRoundFragment().withArguments(ARG_ROUND_ID to roundId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bm_basketball_round, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.requireView().findViewById<RecyclerView>(R.id.rvRoundGames).adapter = adapter

        // Configure SwipeRefreshLayout
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener {
            gamesViewModel.getRoundGames(roundId)
        }

        // The progress bar is hidden on the first emission and stays gone; later emissions only
        // refresh the list and clear the swipe spinner.
        gamesViewModel.games.nonNullObserve(this) {
            this.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            adapter.setGames(it)

            // Stop refreshing animation
            this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting rather than calling run directly makes the first load happen on the next message
        // loop, with the following loads 60000 ms apart.
        refreshHandler.post(refreshRunnable)
    }

    override fun onPause() {
        // Removing callbacks before super.onPause means no reload is queued once the fragment
        // pauses; onResume then starts a fresh loop.
        refreshHandler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    inner class GameHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(game: BMBasketballGame) {
            this.itemView.apply {
                // Expects date_start in yyyy-MM-dd and time_start in HH:mm:ss, joined by one
                // space; text that does not match makes SimpleDateFormat.parse throw
                // ParseException.
                val eventDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(game.event.date_start + " " + game.event.time_start)
                // Scores appear for live games or games whose start is already past; INVISIBLE
                // rather than GONE keeps the row layout the same width.
                val showScores = game.event.is_live || eventDate.before(Date())
                this.findViewById<TextView>(R.id.tvHomeScore).visibility = if(showScores) View.VISIBLE else View.INVISIBLE
                this.findViewById<TextView>(R.id.tvAwayScore).visibility = if(showScores) View.VISIBLE else View.INVISIBLE
                this.findViewById<ImageView>(R.id.ivHome)?.let {
                    Glide.with(it).load("https://api.example/${game.team_1?.full_url_logo}").into(it)
                }
                this.findViewById<ImageView>(R.id.ivAway)?.let {
                    Glide.with(it).load("https://api.example/${game.team_2?.full_url_logo}").into(it)
                }

                this.findViewById<TextView>(R.id.tvLeagueInfo)?.let {
                    it.text = game.round?.season?.name ?: ""
                }
                this.findViewById<TextView>(R.id.tvRound)?.let {
                    it.text = game.round?.name ?: ""
                }

                // The label text was already set to an empty string for a null round, and this
                // line also removes it from the layout.
                this.findViewById<TextView>(R.id.tvRound).visibility = if(game.round == null) View.GONE else View.VISIBLE

                this.findViewById<TextView>(R.id.tvHome)?.let {
                    // Falls back to participant_a when team_1 or its name is null; tvAway does the
                    // same with participant_b.
                    it.text = game.team_1?.name ?: game.participant_a
                }
                this.findViewById<TextView>(R.id.tvHomeScore)?.let {
                    it.text = game.score_1.toString()
                }
                this.findViewById<TextView>(R.id.tvAway)?.let {
                    it.text = game.team_2?.name ?: game.participant_b
                }
                this.findViewById<TextView>(R.id.tvAwayScore)?.let {
                    it.text = game.score_2.toString()
                }
                this.findViewById<TextView>(R.id.tvDateTime)?.let {
                    // Reformats the same parsed start time, so 18:30:00 in the source shows as
                    // 18:30 Hrs after the two-digit date.
                    it.text = SimpleDateFormat("dd-MM-yy HH:mm 'Hrs'", Locale.getDefault()).format(eventDate)
                }
            }
        }

    }
}
