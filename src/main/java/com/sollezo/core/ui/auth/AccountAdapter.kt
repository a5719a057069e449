/*
 * Adapter for the account list: one row per team balance, followed by one fixed FAQ row.
 * setBalances replaces the whole list and redraws every row.
 */
package com.sollezo.core.ui.auth

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.models.BMTeamBalance
import com.sollezo.core.ui.balance.BMTeamBalanceActivity
import com.sollezo.core.ui.document.FAQActivity

/**
 * The sections under the account header: one row per team balance (opens its
 * BMTeamBalanceActivity), then the FAQ row (opens FAQActivity).
 */
class AccountAdapter : RecyclerView.Adapter<AccountAdapter.SectionHolder>() {

    private var balances: List<BMTeamBalance> = listOf()

    fun setBalances(balances: List<BMTeamBalance>) {
        this.balances = balances
        notifyDataSetChanged()
    }

    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSectionTitle: TextView = view.findViewById(R.id.tvSectionTitle)
        val tvSectionValue: TextView = view.findViewById(R.id.tvSectionValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SectionHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_bm_account_section, parent, false)
    )

    /**
     * The extra row is the FAQ entry, so an empty balance list still shows it. With two balances,
     * positions 0 and 1 are balances and position 2 is the FAQ.
     */
    override fun getItemCount() = balances.size + 1

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val context = holder.itemView.context
        if (position < balances.size) {
            val balance = balances[position]
            holder.tvSectionTitle.text = balance.name
            // Formatted with the default locale, so 12.5 shows as $12.50 where the decimal
            // separator is a dot.
            holder.tvSectionValue.text = String.format("$%.2f", balance.balance)
            // The listener is set again on every bind because holders are recycled between balance
            // rows and the FAQ row.
            holder.itemView.setOnClickListener { BMTeamBalanceActivity.start(context, balance) }
        } else {
            holder.tvSectionTitle.text = context.getString(R.string.bm_faq_title)
            // Cleared so that a recycled holder does not keep showing a balance amount.
            holder.tvSectionValue.text = ""
            holder.itemView.setOnClickListener {
                context.startActivity(Intent(context, FAQActivity::class.java))
            }
        }
    }
}
