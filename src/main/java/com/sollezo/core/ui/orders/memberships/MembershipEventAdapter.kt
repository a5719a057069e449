/*
 * Adapter listing the events of a membership, each paired with its tickets. A row shows the event
 * name, venue, formatted date and ticket count, and a tap passes that event's ticket list to the
 * caller.
 */
package com.sollezo.core.ui.orders.memberships

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.models.Ticket
import com.sollezo.core.models.TicketEvent
import com.sollezo.core.ui.orders.tickets.formatEventDate

/** One row per event of a membership; a tap calls [onClick] with that event's tickets. */
class MembershipEventAdapter(
    private val items: List<Pair<TicketEvent, List<Ticket>>>,
    private val onClick: (List<Ticket>) -> Unit
) : RecyclerView.Adapter<MembershipEventAdapter.EventHolder>() {

    class EventHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvEvent: TextView = view.findViewById(R.id.tvEvent)
        val tvVenue: TextView = view.findViewById(R.id.tvVenue)
        val tvDateTime: TextView = view.findViewById(R.id.tvDateTime)
        val tvCount: TextView = view.findViewById(R.id.tvCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EventHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_bm_purchase, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: EventHolder, position: Int) {
        // Each item is an event and the tickets held for it, destructured from the Pair.
        val (event, tickets) = items[position]
        holder.tvEvent.text = event.name
        // A missing venue shows as empty text, so a recycled row never keeps another venue.
        holder.tvVenue.text = event.venue?.name ?: ""
        holder.tvDateTime.text = formatEventDate(event.dateString)
        // The string resource serves as a format pattern that takes the ticket count.
        holder.tvCount.text = String.format(
            holder.itemView.context.getString(R.string.bm_tickets_count), tickets.size
        )
        // Captures the ticket list bound to this row, so the callback receives exactly that list.
        holder.itemView.setOnClickListener { onClick(tickets) }
    }
}
