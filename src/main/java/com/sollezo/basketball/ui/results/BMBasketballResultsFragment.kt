/*
 * Shows one tab and ViewPager2 page per round in the view model's seasonRounds, each page a
 * BMBasketballRoundFragment for that round's id. The adapter and tab titles read seasonRounds on
 * demand, so the observer must call notifyDataSetChanged on every change, then jump to the view
 * model's current round. An argument decides whether the toolbar's navigation icon goes back or is
 * removed.
 */
package com.sollezo.basketball.ui.results

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.sollezo.basketball.R
import com.sollezo.basketball.viewmodels.BMBasketBallGamesViewModel
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.google.android.material.tabs.TabLayoutMediator
import org.koin.androidx.viewmodel.ext.android.viewModel

class BMBasketballResultsFragment : Fragment() {

  companion object {
    private const val ARG_CLOSES_ACTIVITY = "CLOSES_ACTIVITY"

    @JvmStatic
    fun newInstance(closesActivity: Boolean = false) =
      BMBasketballResultsFragment().withArguments(ARG_CLOSES_ACTIVITY to closesActivity)
  }

  private val closesActivity by argument<Boolean>(ARG_CLOSES_ACTIVITY)
  private val gamesViewModel: BMBasketBallGamesViewModel by viewModel()

  private val adapter by lazy {
    object : FragmentStateAdapter(this) {
      /**
       * Called only for positions below getItemCount, which is 0 while seasonRounds is null, so
       * the !! holds once pages exist.
       */
      override fun createFragment(position: Int): Fragment =
        BMBasketballRoundFragment.newInstance(gamesViewModel.seasonRounds.value!![position].id)

      override fun getItemCount(): Int = gamesViewModel.seasonRounds.value?.size ?: 0
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? =
    inflater.inflate(R.layout.fragment_bm_basketball_results, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    if (closesActivity) {
      requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
    } else {
      requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
    }

    requireView().findViewById<ViewPager2>(R.id.vpRoundMatches).adapter = adapter
    // With autoRefresh set to true, tabs are rebuilt when notifyDataSetChanged runs; a missing
    // round name gives an empty title.
    TabLayoutMediator(
      requireView().findViewById(R.id.tabLayout),
      requireView().findViewById(R.id.vpRoundMatches),
      true
    ) { tab, position ->
      tab.text = gamesViewModel.seasonRounds.value?.get(position)?.name.orEmpty()
    }.attach()

    gamesViewModel.seasonRounds.nonNullObserve(this) {
      adapter.notifyDataSetChanged()
      // Example: round ids [10, 11, 12] with current round id 11 give homePosition 1; no current
      // round or no match gives -1, and the pager keeps its page.
      val homePosition = gamesViewModel.seasonRounds.value?.indexOfFirst { it.id == gamesViewModel.round.value?.id } ?: -1
      if (homePosition != -1)
        requireView().findViewById<ViewPager2>(R.id.vpRoundMatches).setCurrentItem(homePosition, false)
    }
  }
}
