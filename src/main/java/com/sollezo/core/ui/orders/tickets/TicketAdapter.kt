/*
 * Lists a user's purchases in a RecyclerView and passes the tapped purchase to the constructor
 * callback. setItems replaces the whole list and loads the count template before redrawing every
 * row. onBindViewHolder fills each row from that list and template, and sends dates through
 * formatEventDate, which returns the raw text when it can't parse it.
 */
package com.sollezo.core.ui.orders.tickets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.models.UserPurchase
import java.text.SimpleDateFormat
import java.util.Locale

/** One row per purchase: its event, venue, date and ticket count. A tap calls [onClick]. */
class TicketAdapter(
    private val onClick: (UserPurchase) -> Unit
) : RecyclerView.Adapter<TicketAdapter.PurchaseHolder>() {

    private var items: List<UserPurchase> = listOf()
    /**
     * Count template used until setItems loads the string resource; a bare "%d" prints only the
     * number.
     */
    private var ticketsCountFormat: String = "%d"

    fun setItems(context: Context, items: List<UserPurchase>) {
        // Read again on every call, and it must take one integer for String.format below.
        ticketsCountFormat = context.getString(R.string.bm_tickets_count)
        this.items = items
        notifyDataSetChanged()
    }

    class PurchaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvEvent: TextView = view.findViewById(R.id.tvEvent)
        val tvVenue: TextView = view.findViewById(R.id.tvVenue)
        val tvDateTime: TextView = view.findViewById(R.id.tvDateTime)
        val tvCount: TextView = view.findViewById(R.id.tvCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PurchaseHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_bm_purchase, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PurchaseHolder, position: Int) {
        val purchase = items[position]
        holder.tvEvent.text = purchase.event.name
        holder.tvVenue.text = purchase.event.venue?.name ?: ""
        holder.tvDateTime.text = formatEventDate(purchase.event.dateString)
        // Loose tickets plus the tickets inside each membership; e.g. 2 tickets and memberships
        // holding 3 and 1 give 6.
        val count = purchase.tickets.size + purchase.memberships.sumBy { it.tickets.size }
        holder.tvCount.text = String.format(ticketsCountFormat, count)
        holder.itemView.setOnClickListener { onClick(purchase) }
    }
}

/** "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy - HH:mm 'HRS'", or the text as it is when unreadable. */
internal fun formatEventDate(dateString: String): String = try {
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateString)
    // A parse failure throws and lands in the catch, so the row shows the raw dateString.
    SimpleDateFormat("dd MMM yyyy - HH:mm 'HRS'", Locale.getDefault()).format(date!!)
} catch (e: Exception) {
    dateString
}
