/*
 * Shows basketball standings in a list that switches between two conferences through tabs. The
 * season LiveData triggers a standings request. The standings LiveData then hides the progress bar
 * and refills the adapter. The adapter turns each item subtype into one of four view types, each
 * with its own holder and layout. It also gives a sticky-header decorator what it needs to find,
 * inflate and fill the header that heads the topmost visible row. The `closesActivity` argument
 * decides whether the toolbar's navigation icon goes back or is removed.
 */
package com.sollezo.basketball.ui.standings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.basketball.R
import com.sollezo.basketball.models.BMBasketballStanding
import com.sollezo.basketball.viewmodels.BMBasketBallStandingsViewModel
import com.sollezo.basketball.viewmodels.BMBasketballStandingItem
import com.sollezo.basketball.viewmodels.StandingConference
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.ui.decorators.StickyHeaderDecorator
import com.sollezo.core.ui.decorators.StickyHeaderInterface
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A simple [Fragment] subclass.
 */
class BMBasketballStandingsFragment : Fragment() {

    /**
     * Injected by Koin. Its `season` and `standings` LiveData drive the loading flow set up in
     * onViewCreated.
     */
    private val viewModel: BMBasketBallStandingsViewModel by viewModel()

    /**
     * Read from the arguments bundle under ARG_CLOSES_ACTIVITY, which newInstance fills with false
     * unless told otherwise.
     */
    private val closesActivity: Boolean by argument(ARG_CLOSES_ACTIVITY)
    /**
     * Created with the fragment. The same instance is handed to both the RecyclerView and the
     * StickyHeaderDecorator, so both read the same item list.
     */
    private val adapter = StandingsAdapter()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bm_basketball_standings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When true, the toolbar's navigation icon triggers the activity's back handling.
        // Otherwise the icon is cleared so no navigation button appears.
        if (closesActivity) {
            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        } else {
            requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
        }

        // Tabs are added in this order, so position 0 is the east tab and position 1 the west tab,
        // which onTabSelected relies on.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().apply {
            text = "Zona Este"
        })
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().apply {
            text = "Zona Oeste"
        })

        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // do nothing
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // do nothing
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only position 0 maps to EAST. Any other position selects WEST.
                viewModel.setConference(if (tab.position == 0) StandingConference.EAST else StandingConference.WEST)
            }
        })

        // The decorator receives the adapter, whose getHeaderPositionForItem, getHeaderLayout,
        // bindHeaderData and isHeader back the pinned header.
        requireView().findViewById<RecyclerView>(R.id.rvStandings).addItemDecoration(StickyHeaderDecorator(adapter))

        requireView().findViewById<RecyclerView>(R.id.rvStandings).adapter = adapter

        // Each new standings list hides the progress bar and replaces the adapter's whole list.
        viewModel.standings.nonNullObserve(this) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            adapter.setStandings(it)
        }
        // A new season value starts a standings request for that season's id. The result arrives
        // through the standings observer above.
        viewModel.season.nonNullObserve(this) {
            viewModel.getStandings(it.id)
        }
    }

    inner class HeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Sets the title, then picks the column headings by matching the exact title text. For
         * example, "Ofensiva" hides the games-played and won headings and relabels the last two
         * columns as points and average. The same rules are in bindHeaderData, so list headers and
         * the pinned header look the same.
         */
        fun bind(title: String) = with(itemView) {

            findViewById<TextView>(R.id.tvTitle).text = title
            when (title) {
                "Puntos" -> {
                    findViewById<TextView>(R.id.tvGamesPlayedHeader).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvWonHeader).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvLostHeader).text = context.getString(R.string.abbr_lost)
                    findViewById<TextView>(R.id.tvPointsHeader).text = context.getString(R.string.abbr_points)
                }
                "Tabla de Posiciones como local", "Tabla de Posiciones como visitante" -> {
                    findViewById<TextView>(R.id.tvGamesPlayedHeader).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvWonHeader).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvLostHeader).text = context.getString(R.string.abbr_lost)
                    findViewById<TextView>(R.id.tvPointsHeader).text = context.getString(R.string.abbr_dif)
                }
                "Ofensiva", "Defensiva" -> {
                    findViewById<TextView>(R.id.tvGamesPlayedHeader).visibility = View.GONE
                    findViewById<TextView>(R.id.tvWonHeader).visibility = View.GONE
                    findViewById<TextView>(R.id.tvLostHeader).text = context.getString(R.string.abbr_points)
                    findViewById<TextView>(R.id.tvPointsHeader).text = context.getString(R.string.abbr_average)
                }
            }
        }
    }

    inner class StandingHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(standing: BMBasketballStanding) = with(itemView) {
            // `this` here is the item view, so Glide's request follows that view. The team logo
            // path is appended to a fixed base URL.
            Glide.with(this).load("https://api.example/${standing.team.full_url_logo}").into(findViewById<ImageView>(R.id.ivTeam))
            findViewById<TextView>(R.id.tvTeam).text = standing.team.name
            findViewById<TextView>(R.id.tvGamesPlayed).text = standing.games.toString()
            findViewById<TextView>(R.id.tvWon).text = standing.games_won.toString()
            findViewById<TextView>(R.id.tvLost).text = standing.games_lost.toString()
            findViewById<TextView>(R.id.tvPoints).text = standing.points.toString()
        }
    }

    inner class ODStandingHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(standing: BMBasketballStanding) = with(itemView) {
            // Offensive/defensive rows show only team, points and average, matching the headings
            // that HeaderHolder hides for those titles.
            Glide.with(this).load("https://api.example/${standing.team.full_url_logo}").into(findViewById<ImageView>(R.id.ivODTeam))
            findViewById<TextView>(R.id.tvODTeam).text = standing.team.name
            findViewById<TextView>(R.id.tvODPoints).text = standing.points.toString()
            findViewById<TextView>(R.id.tvODAverage).text = standing.average.toString()
        }
    }

    inner class LVStandingHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(standing: BMBasketballStanding) = with(itemView) {
            Glide.with(this).load("https://api.example/${standing.team.full_url_logo}").into(findViewById<ImageView>(R.id.ivLVTeam))
            findViewById<TextView>(R.id.tvLVTeam).text = standing.team.name
            findViewById<TextView>(R.id.tvLVGamesPlayed).text = standing.games.toString()
            findViewById<TextView>(R.id.tvLVWon).text = standing.games_won.toString()
            findViewById<TextView>(R.id.tvLVLost).text = standing.games_lost.toString()
            // Missing point totals count as 0, so the difference still shows. For example, 95 for
            // and 88 against shows "7", and 80 for with a null against shows "80".
            val pointsFor = standing.points_in_favor ?: 0
            val pointsAgainst = standing.points_against ?: 0
            findViewById<TextView>(R.id.tvLVPoints).text = (pointsFor - pointsAgainst).toString()
        }
    }

    /**
     * Inner class, so it can build the fragment's inner holder classes. It also implements
     * StickyHeaderInterface for the decorator.
     */
    private inner class StandingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderInterface {

        /**
         * Positions passed to every adapter and header method index into this list.
         */
        val items: MutableList<BMBasketballStandingItem> = mutableListOf()

        /**
         * Replaces the contents rather than the list object and redraws everything with
         * notifyDataSetChanged.
         */
        fun setStandings(standingItems: List<BMBasketballStandingItem>) {
            items.clear()
            items.addAll(standingItems)
            notifyDataSetChanged()
        }

        /**
         * The `when` has no else branch, so it must cover every item subtype. Its numbers must
         * match those read in onCreateViewHolder.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is BMBasketballStandingItem.Header -> 0
            is BMBasketballStandingItem.Points -> 1
            is BMBasketballStandingItem.OD -> 2
            is BMBasketballStandingItem.LV -> 3
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bm_basketball_standing_header, parent, false))
                1 -> StandingHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bm_basketball_standing, parent, false))
                // Type 3 falls to the else branch and gets the home/away layout.
                2 -> ODStandingHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bm_basketball_standing_od, parent, false))
                else -> LVStandingHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bm_basketball_standing_lv, parent, false))
            }
        }

        override fun getItemCount(): Int {
            return items.count()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // The casts depend on getItemViewType and onCreateViewHolder pairing each holder class
            // with one item subtype at the same position.
            when (holder) {
                is HeaderHolder -> holder.bind((item as BMBasketballStandingItem.Header).title)
                is StandingHolder -> holder.bind((item as BMBasketballStandingItem.Points).item)
                is ODStandingHolder -> holder.bind((item as BMBasketballStandingItem.OD).item)
                is LVStandingHolder -> holder.bind((item as BMBasketballStandingItem.LV).item)
            }
        }

        /**
         * Walks backward from itemPosition, inclusive, to the nearest Header. For example, with
         * [Header, Points, Points, Header, OD], position 4 returns 3 and position 2 returns 0. A
         * Header position returns itself. If no Header precedes the item, the result is
         * RecyclerView.NO_POSITION.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            var headerPosition = RecyclerView.NO_POSITION
            var reverseIterator = items.subList(0, itemPosition + 1).listIterator(itemPosition + 1)
            while (reverseIterator.hasPrevious()) {
                val item = reverseIterator.previous()
                if (item is BMBasketballStandingItem.Header) {
                    // After previous() has returned the header, nextIndex() is that header's own
                    // index in the sublist, which starts at 0 like the full list.
                    headerPosition = reverseIterator.nextIndex()
                    break
                }
            }
            return headerPosition
        }

        /**
         * Every section uses one header layout, so headerPosition is not needed.
         */
        override fun getHeaderLayout(headerPosition: Int): Int {
            return R.layout.item_bm_basketball_standing_header
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // The cast assumes headerPosition came from getHeaderPositionForItem, which only
            // returns Header positions or NO_POSITION.
            val item = items[headerPosition] as BMBasketballStandingItem.Header
            val context = header.context
            header.findViewById<TextView>(R.id.tvTitle).text = item.title
            when (item.title) {
                "Puntos" -> {
                    header.findViewById<TextView>(R.id.tvGamesPlayedHeader).visibility = View.VISIBLE
                    header.findViewById<TextView>(R.id.tvWonHeader).visibility = View.VISIBLE
                    header.findViewById<TextView>(R.id.tvLostHeader).text = context.getString(R.string.abbr_lost)
                    header.findViewById<TextView>(R.id.tvPointsHeader).text = context.getString(R.string.abbr_points)
                }
                "Tabla de Posiciones como local", "Tabla de Posiciones como visitante" -> {
                    header.findViewById<TextView>(R.id.tvGamesPlayedHeader).visibility = View.VISIBLE
                    header.findViewById<TextView>(R.id.tvWonHeader).visibility = View.VISIBLE
                    header.findViewById<TextView>(R.id.tvLostHeader).text = context.getString(R.string.abbr_lost)
                    header.findViewById<TextView>(R.id.tvPointsHeader).text = context.getString(R.string.abbr_dif)
                }
                "Ofensiva", "Defensiva" -> {
                    header.findViewById<TextView>(R.id.tvGamesPlayedHeader).visibility = View.GONE
                    header.findViewById<TextView>(R.id.tvWonHeader).visibility = View.GONE
                    header.findViewById<TextView>(R.id.tvLostHeader).text = context.getString(R.string.abbr_points)
                    header.findViewById<TextView>(R.id.tvPointsHeader).text = context.getString(R.string.abbr_average)
                }
            }
        }

        /**
         * Reports whether the row at itemPosition is itself a section header.
         */
        override fun isHeader(itemPosition: Int): Boolean {
            return items[itemPosition] is BMBasketballStandingItem.Header
        }
    }


    companion object {

        /**
         * Bundle key shared by newInstance and the `closesActivity` delegate.
         */
        private const val ARG_CLOSES_ACTIVITY = "CLOSES_ACTIVITY"

        @JvmStatic
        fun newInstance(closesActivity: Boolean = false) = BMBasketballStandingsFragment().withArguments(
            ARG_CLOSES_ACTIVITY to closesActivity
        )
    }
}
