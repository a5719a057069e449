/*
 * Lays out one text field for each pair of seat and event extra, seat by seat. What is typed is
 * kept in a map keyed by seat id, then by the extra's value. setSeatExtras fills the rows and
 * prefills their values, hasMissingExtras flags empty fields by row index, and each holder's
 * watcher writes typed text back into the map.
 */
package com.sollezo.tickets.ui.extras

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMEventExtra
import com.sollezo.tickets.models.BMSeat

/**
 * One field per seat and event extra. extras holds the entered values by seat id, then by the
 * extra's value; onDone runs on the keyboard's Done action.
 */
class SeatExtraAdapter(private val onDone: () -> Unit) :
    RecyclerView.Adapter<SeatExtraAdapter.SeatExtraHolder>() {

    /**
     * Holds the rows in order: 2 seats and 3 extras give 6 pairs, and the first 3 belong to the
     * first seat.
     */
    private val items = mutableListOf<Pair<BMSeat, BMEventExtra>>()
    /**
     * Holds the indexes into items of the rows that show the required-field error. Only
     * hasMissingExtras fills it.
     */
    private val missing = mutableSetOf<Int>()
    private val values = mutableMapOf<Int, MutableMap<String, String>>()

    /**
     * Returns the live map, not a copy, so it reflects later typing.
     */
    val extras: Map<Int, Map<String, String>>
        get() = values

    fun setSeatExtras(seats: List<BMSeat>, extras: List<BMEventExtra>, current: Map<Int, Map<String, String>>?) {
        items.clear()
        seats.forEach { seat -> extras.forEach { extra -> items.add(seat to extra) } }
        values.clear()
        // Each seat's fields are copied into a mutable map, so typing never writes into the
        // caller's maps.
        current?.forEach { (seatID, fields) -> values[seatID] = fields.toMutableMap() }
        missing.clear()
        notifyDataSetChanged()
    }

    /**
     * Flags every empty field and tells whether any was found.
     */
    fun hasMissingExtras(): Boolean {
        missing.clear()
        // A field counts as missing when its seat has no entry, its key is absent, or its text is
        // empty.
        items.forEachIndexed { index, (seat, extra) ->
            if (values[seat.id]?.get(extra.value).isNullOrEmpty()) missing.add(index)
        }
        notifyDataSetChanged()
        return missing.isNotEmpty()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SeatExtraHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_seat_extra, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SeatExtraHolder, position: Int) {
        holder.bind(items[position], position in missing)
    }

    inner class SeatExtraHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val tilExtra = itemView.findViewById<TextInputLayout>(R.id.tilExtra)
        private val tiExtra = itemView.findViewById<TextInputEditText>(R.id.tiExtra)

        private val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A holder detached from the adapter reports NO_POSITION, and items cannot be
                // indexed with it.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val (seat, extra) = items[adapterPosition]
                    values.getOrPut(seat.id) { mutableMapOf() }[extra.value] = s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        init {
            tiExtra.setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) onDone()
                // Returning false leaves the framework's own Done handling in place.
                false
            }
        }

        fun bind(item: Pair<BMSeat, BMEventExtra>, isMissing: Boolean) {
            val (seat, extra) = item
            tilExtra.hint = String.format("%s %s: %s", itemView.context.getString(R.string.seat), seat.code, extra.name)
            tilExtra.error = if (isMissing) itemView.context.getString(R.string.required_field) else null
            // The watcher is detached while the stored text is set, so filling the field is not
            // recorded as typing.
            tiExtra.removeTextChangedListener(textWatcher)
            tiExtra.setText(values[seat.id]?.get(extra.value) ?: "")
            tiExtra.addTextChangedListener(textWatcher)
        }
    }
}
