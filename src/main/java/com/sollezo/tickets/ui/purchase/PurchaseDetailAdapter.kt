/*
 * Builds the purchase summary list: one row per seat, an optional credit balance row, then the
 * subtotal and commission rows. setItems turns its inputs into PurchaseItem values in _items.
 * getItemViewType maps each variant to 0, 1 or 2, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder then casts the item to the variant its holder expects. These three
 * mappings must stay in step, and adding a variant means updating all of them.
 */
package com.sollezo.tickets.ui.purchase

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMSeat

class PurchaseDetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole on every setItems call, never edited in place.
     */
    private val _items: MutableList<PurchaseItem> = mutableListOf()

    /**
     * Row order is the seats, then the balance if credits is non-null, then the subtotal, then the
     * commission. For example, two seats with credits 5f give 5 rows, and with credits null they
     * give 4. Amounts are formatted as "$%.2f", so 12.5 becomes "$12.50", with the decimal
     * separator taken from the default locale.
     */
    fun setItems(
        seats: List<BMSeat>,
        subtotal: Float, commission: Float, credits: Float? = null
    ) {
        _items.clear()
        // The seat list is spread into varargs, and listOfNotNull drops the balance entry when
        // credits is null.
        _items.addAll(
            listOfNotNull(
                *seats.map { PurchaseItem.SeatDetail(it) }.toTypedArray(),
                credits?.let { PurchaseItem.Balance(it) },
                PurchaseItem.AmountDetail(PurchaseAmount("Subtotal", "$%.2f".format(subtotal))),
                PurchaseItem.AmountDetail(PurchaseAmount("Comisión", "$%.2f".format(commission))),
            )
        )
        // The whole list is replaced, so no finer change notification applies.
        notifyDataSetChanged()
    }

    /**
     * These numbers must match the cases in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = when (_items[position]) {
        is PurchaseItem.AmountDetail -> 1
        is PurchaseItem.SeatDetail -> 0
        is PurchaseItem.Balance -> 2
    }

    /**
     * Any view type other than 0–2 throws.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = when (viewType) {
        0 -> SeatHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_seat, parent, false)
        )
        1 -> AmountHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_purchase_total, parent, false)
        )
        2 -> BalanceHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bm_purchase_balance, parent, false)
        )
        else -> throw IllegalStateException("View type not implemented")
    }

    override fun getItemCount() = _items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _items[position]
        // The casts rely on getItemViewType and onCreateViewHolder agreeing; a mismatch would
        // throw ClassCastException.
        when (holder) {
            is AmountHolder -> holder.bind((item as PurchaseItem.AmountDetail).amount)
            is SeatHolder -> holder.bind((item as PurchaseItem.SeatDetail).seat)
            is BalanceHolder -> holder.bind((item as PurchaseItem.Balance).amount)
        }
    }

    inner class SeatHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(seat: BMSeat) {
            // The code must contain a "-": "F-12" gives row F and seat 12. With no dash,
            // destructuring throws IndexOutOfBoundsException, and any parts after the second are
            // ignored.
            val (row, seatNo) = seat.code.split("-")
            itemView.findViewById<TextView>(R.id.tvRow).text =
                itemView.context.getString(R.string.row_holder, row)
            itemView.findViewById<TextView>(R.id.tvSeat).text =
                itemView.context.getString(R.string.seat_holder, seatNo)

            // With a discount, the original price is shown struck through above the current one
            val amount = seat.originalPrice?.let { originalPrice ->
                val originalPriceFormatted = "$%.2f".format(originalPrice)
                val discountedPriceFormatted = "$%.2f".format(seat.price)
                // With originalPrice 20 and price 15, the text is "$20.00\n$15.00". The original
                // comes first, so indexOf finds it at 0 and the spans cover 0 until 6.
                SpannableString(
                    "%s\n%s".format(originalPriceFormatted, discountedPriceFormatted)
                ).apply {
                    setSpan(
                        StrikethroughSpan(),
                        indexOf(originalPriceFormatted),
                        indexOf(originalPriceFormatted) + originalPriceFormatted.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Greys out the same range as the strikethrough, so only the current price
                    // keeps the normal text colour.
                    setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.bm_tickets_text_light
                            )
                        ),
                        indexOf(originalPriceFormatted),
                        indexOf(originalPriceFormatted) + originalPriceFormatted.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } ?: "$%.2f".format(seat.price)
            // With no originalPrice, this is just the plain formatted price string.
            itemView.findViewById<TextView>(R.id.tvSeatAmount).text = amount
        }
    }

    inner class AmountHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(purchaseAmount: PurchaseAmount) {
            // Both values arrive already formatted from setItems.
            itemView.findViewById<TextView>(R.id.tvAmountName).text = purchaseAmount.name
            itemView.findViewById<TextView>(R.id.tvAmount).text = purchaseAmount.amount
        }
    }

    inner class BalanceHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(balance: Float) {
            // Uses the same "$%.2f" formatting as the other amount rows.
            itemView.findViewById<TextView>(R.id.tvBalanceAmount).text = "$%.2f".format(balance)
        }
    }
}
