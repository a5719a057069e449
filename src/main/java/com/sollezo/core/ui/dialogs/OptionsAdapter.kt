/*
 * Adapter for a single-choice list of option names. It highlights the option whose text equals the
 * selected name and reports taps by position.
 */
package com.sollezo.core.ui.dialogs

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R

/** Lists option names, marks [selected], and calls [onClick] with the tapped position. */
class OptionsAdapter(
    private val options: List<String>,
    private val selected: String?,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<OptionsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOption: TextView = view.findViewById(R.id.tvOption)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_sollezo_option, parent, false)
    )

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        // Options are matched by text, so every option equal to selected is highlighted, and a
        // null selected highlights none.
        val isSelected = option == selected
        holder.tvOption.text = option
        // Typeface and color are set in both cases because holders are recycled between selected
        // and unselected rows.
        holder.tvOption.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        holder.tvOption.setTextColor(
            ContextCompat.getColor(holder.itemView.context,
                if (isSelected) R.color.bm_colorAccent else R.color.bm_text_dark)
        )
        // The position is read at click time, so it stays correct after the list shifts.
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }
}
