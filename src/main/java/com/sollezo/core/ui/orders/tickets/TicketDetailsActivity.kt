/*
 * Shows the tickets of one purchase as swipeable pages, one fragment per ticket, with a page
 * indicator tied to the pager. The purchase and the ticket array travel as intent extras written
 * by start and read back through argument delegates under the same keys.
 */
package com.sollezo.core.ui.orders.tickets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.models.Ticket
import com.sollezo.core.models.UserPurchase
import kotlinx.android.synthetic.main.activity_ticket_details.*

class TicketDetailsActivity: AppCompatActivity() {

    private val purchase: UserPurchase by argument(ARG_PURCHASE)
    // Read as an array, the type start writes; the list passed to start is converted to match.
    private val tickets: Array<Ticket> by argument(ARG_TICKETS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_details)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        vpTickets.adapter = TicketPagerAdapter()
        pagerIndicator.setUpWithViewPager(vpTickets)
    }

    // Only the visible page's fragment is resumed; fragments of other pages are not.
    private inner class TicketPagerAdapter : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * An empty ticket array gives a pager with no pages.
         */
        override fun getCount() = tickets.size

        /**
         * Every page gets the same purchase with its own ticket.
         */
        override fun getItem(position: Int): Fragment = TicketFragment.newInstance(purchase, tickets[position])

    }

    companion object {

        @JvmStatic
        fun start(context: Context, purchase: UserPurchase, tickets: List<Ticket>) {
            context.startActivity(Intent(context, TicketDetailsActivity::class.java).putExtra(ARG_PURCHASE, purchase).putExtra(ARG_TICKETS, tickets.toTypedArray()))
        }

        /**
         * These keys must match between start and the argument delegates, or the extras are not
         * found.
         */
        const val ARG_PURCHASE = "PURCHASE"
        const val ARG_TICKETS = "TICKETS"
    }
}
