/*
 * Binds a list of pre-sale tickets to rows showing seat, event name and availability. Assigning
 * preSaleTickets replaces the whole backing list and redraws every row. Each holder then reads its
 * row's ticket by position from that list.
 */
package com.sollezo.tickets.ui.presale

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PreSaleTicket

class PreSaleTicketAdapter : RecyclerView.Adapter<PreSaleTicketAdapter.PreSaleTicketHolder>() {

    /**
     * The setter copies the given list into the private one, so later changes to the caller's list
     * do not reach the adapter until it is assigned again. The getter returns that backing list.
     */
    var preSaleTickets: List<PreSaleTicket>
        get() = _preSaleTickets
        set(value) {
            _preSaleTickets.clear()
            _preSaleTickets.addAll(value)
            notifyDataSetChanged()
        }

    private val _preSaleTickets: MutableList<PreSaleTicket> = mutableListOf()

    override fun getItemCount(): Int = preSaleTickets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreSaleTicketHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pre_sale_ticket, parent, false)
        return PreSaleTicketHolder(view)
    }

    override fun onBindViewHolder(
        holder: PreSaleTicketHolder,
        position: Int
    ) {
        holder.bind(preSaleTickets[position])
    }

    inner class PreSaleTicketHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(preSaleTicket: PreSaleTicket) {
            // With sectionName "A" and seatName "12", this yields the section label, ":A", a
            // space, the seat label and ":12".
            itemView.findViewById<TextView>(R.id.tvSeatInfo).text = String.format(
                "%s:%s %s:%s",
                itemView.context.getString(R.string.section),
                preSaleTicket.sectionName,
                itemView.context.getString(R.string.seat),
                preSaleTicket.seatName
            )
            itemView.findViewById<TextView>(R.id.tvEventName).text = preSaleTicket.eventName
            // With 3 available of 5 allowed, the text is "3/5" followed by a space and the
            // availability label.
            itemView.findViewById<TextView>(R.id.tvAvailableTickets).text = String.format(
                "%d/%d ${itemView.context.getString(R.string.available_pre_sale_tickets)}",
                preSaleTicket.available,
                preSaleTicket.allowed
            )
        }
    }
}
