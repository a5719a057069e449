/*
 * Shows events in a RecyclerView. Each row has an image, a name, a date, a venue and two buttons,
 * and a tap on either button passes that row's event to the matching callback given at
 * construction. setEvents replaces the whole list and redraws every row.
 */
package com.sollezo.tickets.ui.events

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.sollezo.core.extensions.formatISODate
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMEvent

/**
 * Rows of events, each with a buy and a pre-sale button.
 */
class EventsAdapter(
    private val onPurchaseClick: (BMEvent) -> Unit,
    private val onPreSaleClick: (BMEvent) -> Unit
) : RecyclerView.Adapter<EventsAdapter.EventHolder>() {

    /**
     * The adapter's own list. A change to the caller's list does not reach the adapter until
     * setEvents is called again.
     */
    private val events = mutableListOf<BMEvent>()

    fun setEvents(events: List<BMEvent>) {
        this.events.clear()
        this.events.addAll(events)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EventHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false))

    override fun getItemCount() = events.size

    override fun onBindViewHolder(holder: EventHolder, position: Int) {
        holder.bind(events[position])
    }

    inner class EventHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(event: BMEvent) {
            Glide.with(itemView).load(event.image).into(itemView.findViewById<ImageView>(R.id.ivEvent))
            itemView.findViewById<TextView>(R.id.tvEventName).text = event.name
            // An event label, when the event has one, is shown instead of the formatted date.
            itemView.findViewById<TextView>(R.id.tvEventDate).text = event.eventLabel
                ?: event.date.formatISODate("dd MMM yyyy     HH:mm 'hrs'", true)
            itemView.findViewById<TextView>(R.id.tvEventVenue).text = event.venueName.orEmpty()
            // Listeners are set again on each bind, so a recycled row reports the event it now
            // shows.
            itemView.findViewById<MaterialButton>(R.id.btnPurchase).setOnClickListener { onPurchaseClick(event) }
            itemView.findViewById<MaterialButton>(R.id.btnPreSale).setOnClickListener { onPreSaleClick(event) }
        }
    }
}
