/*
 * Adapter for a list of expandable questions. It keeps the open rows as a set of positions and
 * rebinds only the row that was tapped.
 */
package com.sollezo.core.ui.document

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R

/** Lists the questions; tapping one shows or hides its answer. */
class FAQAdapter : RecyclerView.Adapter<FAQAdapter.FAQHolder>() {

    private var faqs: List<FAQ> = listOf()
    /**
     * Positions of the rows whose answer is shown; they refer to the current faqs list.
     */
    private val expanded = mutableSetOf<Int>()

    fun setFaqs(faqs: List<FAQ>) {
        this.faqs = faqs
        // Cleared because the old positions would otherwise open unrelated questions in the new
        // list.
        expanded.clear()
        notifyDataSetChanged()
    }

    class FAQHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvQuestion: TextView = view.findViewById(R.id.tvQuestion)
        val tvAnswer: TextView = view.findViewById(R.id.tvAnswer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FAQHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_bm_faq, parent, false)
    )

    override fun getItemCount() = faqs.size

    override fun onBindViewHolder(holder: FAQHolder, position: Int) {
        val faq = faqs[position]
        holder.tvQuestion.text = faq.question
        holder.tvAnswer.text = faq.answer
        // Visibility is set both ways because a recycled holder may come from an open row.
        holder.tvAnswer.visibility = if (position in expanded) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            val index = holder.adapterPosition
            // remove returns false when the row was closed, so this one line toggles it.
            if (!expanded.remove(index)) expanded.add(index)
            notifyItemChanged(index)
        }
    }
}
