/*
 * Feeds a list of promotions to rows built as PromotionsFragment's inner PromotionHolder, so each
 * row is bound to the fragment that owns this adapter. setPromotions replaces the list and redraws
 * all rows.
 */
package com.sollezo.tickets.ui.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMPromotion

/**
 * Lists the venue's promotions; the rows are the fragment's own holders, which handle selection.
 */
class PromotionsAdapter(
    private val fragment: PromotionsFragment
) : RecyclerView.Adapter<PromotionsFragment.PromotionHolder>() {

    private val promotions: MutableList<BMPromotion> = mutableListOf()

    fun setPromotions(promotions: List<BMPromotion>) {
        this.promotions.clear()
        this.promotions.addAll(promotions)
        notifyDataSetChanged()
    }

    /**
     * PromotionHolder is an inner class, so it has to be created through a fragment instance.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionsFragment.PromotionHolder =
        fragment.PromotionHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_promotion, parent, false)
        )

    override fun getItemCount() = promotions.size

    override fun onBindViewHolder(holder: PromotionsFragment.PromotionHolder, position: Int) {
        holder.bind(promotions[position])
    }
}
