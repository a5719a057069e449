/*
 * Shows the signed-in user's purchases in a list and opens the matching detail screen when a
 * purchase is tapped. Data comes from the AccountViewModel shared with the host activity: one
 * observer on the user and one on the purchase list. Both observers set the visibility of the same
 * empty-state image, so whichever emits last decides whether it shows. The link-purchase button
 * appears only when a user is present and the injected property allows linking.
 */
package com.sollezo.core.ui.orders.tickets

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.di.SollezoProperties
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.models.UserPurchase
import com.sollezo.core.ui.orders.memberships.MembershipEventsActivity
import com.sollezo.core.viewmodels.AccountViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TicketsFragment : Fragment() {

    /**
     * Read from Koin on first access, which is the first user emission, not when the fragment is
     * constructed.
     */
    private val allowLinkMembership: Boolean by lazy { getKoin().getProperty<Boolean>(SollezoProperties.ALLOW_LINK_MEMBERSHIP) }
    private val viewModel: AccountViewModel by sharedViewModel()

    /**
     * Lazy, so onPurchaseClicked, declared below, is already assigned when the adapter is first
     * built in onViewCreated.
     */
    private val ticketsAdapter: TicketAdapter by lazy { TicketAdapter(onPurchaseClicked) }

    /**
     * The two checks are independent: a purchase with both tickets and memberships starts both
     * activities, one after the other.
     */
    private val onPurchaseClicked: (purchase: UserPurchase) -> Unit = { purchase ->
        if (purchase.tickets.isNotEmpty()) TicketDetailsActivity.start(
            context!!,
            purchase,
            purchase.tickets
        )
        if (purchase.memberships.isNotEmpty()) MembershipEventsActivity.start(
            activity!!,
            purchase
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_bm_tickets, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created once per fragment instance, so it is reattached rather than
        // rebuilt when the view is recreated.
        requireView().findViewById<RecyclerView>(R.id.rvTickets).adapter = ticketsAdapter
        requireView()
            .findViewById<FloatingActionButton>(R.id.fabLinkPurchase)
            .setOnClickListener {
                LinkPurchaseActivity.start(context!!)
            }

        // A null user shows the empty image even if purchases were emitted earlier. The purchases
        // observer can override this on its next emission.
        viewModel.user.observe(viewLifecycleOwner, Observer<BMUser> { user ->
            requireView().findViewById<ImageView>(R.id.ivEmpty).visibility =
                if (user == null) View.VISIBLE else View.GONE
            requireView()
                .findViewById<FloatingActionButton>(R.id.fabLinkPurchase).visibility =
                if (user != null && allowLinkMembership) View.VISIBLE else View.GONE
        })
        // An empty list shows the empty image. The adapter is still given the empty list, which
        // replaces any previously shown items.
        viewModel.purchases.nonNullObserve(viewLifecycleOwner) { purchases ->
            Log.d(TAG, "User Purchases: $purchases")
            requireView().findViewById<ImageView>(R.id.ivEmpty).visibility =
                if (purchases.isEmpty()) View.VISIBLE else View.GONE
            ticketsAdapter.setItems(context!!, purchases)
        }
    }

    companion object {
        /**
         * Log tag for the debug dump of each purchase list.
         */
        private val TAG = TicketsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() = TicketsFragment()
    }
}
