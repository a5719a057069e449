/*
 * Lists the events covered by a membership purchase, with one row per event holding that event's
 * tickets from every membership. Tapping a row opens the ticket details screen for the whole
 * purchase and those tickets. The purchase arrives as an intent extra that start puts in.
 */
package com.sollezo.core.ui.orders.memberships

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.models.Ticket
import com.sollezo.core.models.UserPurchase
import com.sollezo.core.ui.orders.tickets.TicketDetailsActivity

class MembershipEventsActivity : AppCompatActivity() {

    companion object {

        private const val ARG_PURCHASE = "PURCHASE"

        @JvmStatic
        fun start(callingActivity: FragmentActivity, purchase: UserPurchase) {
            callingActivity.startActivity(
                Intent(callingActivity, MembershipEventsActivity::class.java)
                    .putExtra(ARG_PURCHASE, purchase)
            )
        }
    }

    private val purchase by argument<UserPurchase>(ARG_PURCHASE)

    /**
     * Tickets from all memberships are pooled and grouped by event in first-seen order; every
     * ticket must carry an event here. For example, membership A with t1 (event e1) and t2 (e2)
     * plus membership B with t3 (e1) gives [(e1, [t1, t3]), (e2, [t2])].
     */
    private val membershipTicketAdapter by lazy {
        MembershipEventAdapter(
            purchase.memberships
                .map { it.tickets }
                .flatten()
                .groupBy { it.event!! }
                .toList(),
            ::onEventClicked
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership_tickets)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<RecyclerView>(R.id.rvMembershipTickets).apply {
            adapter = membershipTicketAdapter
        }
    }

    /**
     * The details screen receives the full purchase together with only the clicked event's
     * tickets.
     */
    private fun onEventClicked(tickets: List<Ticket>) {
        TicketDetailsActivity.start(this, purchase, tickets)
    }

}
