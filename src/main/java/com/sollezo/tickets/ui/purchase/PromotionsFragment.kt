/*
 * Shows the venue's promotions as a list and lets the user pick one. The chosen promotion is kept
 * in selectedPromotion and also passed to the PurchaseViewModel, which is shared with the
 * activity. Each row's bind reads selectedPromotion to decide its card stroke, so a click updates
 * the field first and then asks the adapter to redraw every row.
 */
package com.sollezo.tickets.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMPromotion
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import com.google.android.material.card.MaterialCardView

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PromotionsFragment : Fragment() {

    private val purchaseViewModel: PurchaseViewModel by sharedViewModel()

    /**
     * Rows are matched to it by id, not by instance; null leaves every row without a highlight.
     */
    var selectedPromotion: BMPromotion? = null
    /**
     * It is created along with the fragment, so it outlives the view, and onViewCreated attaches
     * it to each new RecyclerView.
     */
    val adapter = PromotionsAdapter(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_promotions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvPromotions: RecyclerView = requireView().findViewById(R.id.rvPromotions)
        rvPromotions.adapter = adapter

        // The observer is tied to viewLifecycleOwner, so it lives only as long as the view and not
        // the whole fragment.
        purchaseViewModel.venue
            .nonNullObserve(viewLifecycleOwner) { venue ->
                adapter.setPromotions(venue.promos)
            }
    }

    inner class PromotionHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(promo: BMPromotion) {
            itemView.setOnClickListener {
                // This must be set before notifyDataSetChanged, because the rebind compares
                // against it.
                selectedPromotion = promo

                purchaseViewModel.setPromotion(promo)

                // Rebinds every row so only the new selection keeps the card stroke.
                adapter.notifyDataSetChanged()
            }

            itemView.findViewById<TextView>(R.id.tvPromo).text = promo.code
            itemView.findViewById<TextView>(R.id.tvPromoComment).text = promo.comment

            // Holders are recycled, so the transparent branch is needed to clear a stroke left
            // over from a previously selected item.
            itemView.findViewById<MaterialCardView>(R.id.promoCard).setStrokeColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (promo.id == selectedPromotion?.id) R.color.bm_colorAccent else android.R.color.transparent
                )
            )
        }
    }
}
