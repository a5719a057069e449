/*
 * Lists every section of the shared view model's venue as one flat row per section, each showing
 * its zone's name and colour, its price and its availability. The list is rebuilt whenever the
 * venue changes. A tap sets the section on the activity-scoped view model and moves the purchase
 * step to the venue, so the other purchase screens see the same choice.
 */
package com.sollezo.tickets.ui.purchase

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMSection
import com.sollezo.tickets.models.BMZone
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The venue's sections as a list, zone by zone. Tapping a section chooses it and returns to the
 * venue map.
 */
class VenueZonesFragment : Fragment() {

    private val purchaseViewModel: PurchaseViewModel by sharedViewModel()

    private val sectionsAdapter = SectionsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_venue_zones, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.rvZones).adapter = sectionsAdapter

        // Observed with the view's lifecycle, so a recreated view gets the current venue again and
        // a destroyed view stops receiving updates.
        purchaseViewModel.venue.nonNullObserve(viewLifecycleOwner) { venue ->
            sectionsAdapter.setZones(venue.zones)
        }
    }

    inner class SectionsAdapter : RecyclerView.Adapter<SectionHolder>() {

        private val rows: MutableList<Pair<BMZone, BMSection>> = mutableListOf()

        fun setZones(zones: List<BMZone>) {
            rows.clear()
            // Flattens zones into rows: a zone with 3 sections gives 3 rows that each carry that
            // zone, and a zone with no sections adds none.
            zones.forEach { zone -> zone.sections.forEach { rows.add(zone to it) } }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SectionHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_venue_section, parent, false)
        )

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: SectionHolder, position: Int) {
            holder.bind(rows[position].first, rows[position].second)
        }
    }

    inner class SectionHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(zone: BMZone, section: BMSection) {
            itemView.findViewById<TextView>(R.id.tvZone).apply {
                text = zone.name
                // Color.parseColor throws on a string it cannot read; that exception is caught and
                // the current text colour is kept.
                zone.color?.let { color ->
                    try {
                        setTextColor(Color.parseColor(color))
                    } catch (e: IllegalArgumentException) {
                    }
                }
            }
            itemView.findViewById<TextView>(R.id.tvSection).text = section.name
            itemView.findViewById<TextView>(R.id.tvSectionPrice).text =
                getString(R.string.price_holder_float, section.price)
            itemView.findViewById<TextView>(R.id.tvAvailability).text =
                getString(R.string.availability_holder, section.availability)

            // The section is set first, so it is already current when the step changes.
            itemView.setOnClickListener {
                purchaseViewModel.setSection(section)
                purchaseViewModel.purchaseStep.value = PurchaseStep.Venue
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = VenueZonesFragment()
    }
}
