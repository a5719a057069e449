/*
 * Shows the signed-in user's orders as tabbed pages: a tickets page always, plus a store page only
 * when a store ID is configured. The account view model is shared with the host activity, and both
 * a pull-to-refresh and each new user value from it trigger a purchases reload. Each reload turns
 * the refresh spinner on, and the view model's completion callback turns it off again. The toolbar
 * is shown only when the caller's arguments ask for it.
 */
package com.sollezo.core.ui.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import com.sollezo.core.R
import com.sollezo.core.di.SollezoProperties
import com.sollezo.core.extensions.argument
import com.sollezo.core.ui.orders.store.StoreOrdersFragment
import com.sollezo.core.ui.orders.tickets.TicketsFragment
import com.sollezo.core.viewmodels.AccountViewModel
import kotlinx.android.synthetic.main.fragment_sollezo_history.view.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.error.MissingPropertyException

class SollezoOrdersFragment : Fragment() {

    companion object {
        const val ARG_SHOW_TOOLBAR = "SHOW_TOOLBAR"

        @JvmStatic
        fun newInstance(): SollezoOrdersFragment {
            return SollezoOrdersFragment()
        }
    }

    // Null when no store is configured, which hides the store tab
    private val storeId: String? = try {
        getKoin().getProperty<String>(SollezoProperties.STORE_ID)
    } catch (e: MissingPropertyException) {
        null
    }

    private val viewModel by sharedViewModel<AccountViewModel>()

    private val showToolbar by argument(ARG_SHOW_TOOLBAR, false)

    private val pagerAdapter by lazy { OrdersPagerAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_sollezo_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().toolbarContainer.isVisible = showToolbar

        requireView().vpOrders.adapter = pagerAdapter
        // Passing true makes the tabs rebuild their titles whenever the adapter's data changes, so
        // they stay in step with the pager.
        requireView().tabLayout.setupWithViewPager(requireView().vpOrders, true)

        requireView().swipeRefreshLayout?.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.bm_colorAccent),
            ContextCompat.getColor(requireContext(), R.color.bm_colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.bm_colorAccent)
        )

        requireView().swipeRefreshLayout?.setOnRefreshListener { getPurchases() }

        // Every signed-in user emission reloads purchases. Observing on viewLifecycleOwner stops
        // this when the view is destroyed.
        viewModel.user.observe(viewLifecycleOwner, Observer {
            getPurchases()
        })

    }

    private fun getPurchases() {
        // Signed out there is nothing to load.
        requireView().swipeRefreshLayout?.isRefreshing = viewModel.user.value != null
        if (viewModel.user.value == null) return
        // The answer may come after the view is gone (the view model outlives it).
        viewModel.getUserPurchases {
            view?.swipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * Pages live in the child fragment manager, so they belong to this fragment and not to the
     * activity; only the visible page is moved to the resumed state.
     */
    private inner class OrdersPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Titles are map keys and toMap keeps insertion order, so tickets is always position 0 and
         * store, when present, is position 1. If both titles resolved to the same text, only one
         * page would remain.
         */
        private val ordersFragment = listOfNotNull<Pair<String, androidx.fragment.app.Fragment>>(
            getString(R.string.tickets) to TicketsFragment.newInstance(),
            storeId?.run { getString(R.string.store) to StoreOrdersFragment.newInstance() }
        ).toMap()

        /**
         * Positions index the map's values in insertion order, so a count of 1 means only tickets
         * and a count of 2 adds the store page.
         */
        override fun getItem(position: Int) = ordersFragment.values.toList()[position]

        override fun getCount() = ordersFragment.size

        override fun getPageTitle(position: Int) = ordersFragment.keys.toList()[position]

    }

}
