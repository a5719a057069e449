/*
 * Collects one text value for each pre-sale option of an event and sends them, with the event id,
 * through the view model to add a pre-sale ticket. The event arrives as an intent extra, and its
 * options are shown in a RecyclerView. Each holder writes what the user types into optionsMap,
 * keyed by the option's value. The add button and the keyboard's done action both call onDone,
 * which first asks the adapter to flag empty fields. Only when none are empty does it show a
 * progress dialog and send the request, then finish with RESULT_OK on a ticket code or show an
 * alert on failure.
 */
package com.sollezo.tickets.ui.presale

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.extensions.argument
import com.sollezo.core.ui.dialogs.BMGenericDialogFragment
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMEvent
import com.sollezo.tickets.models.BMEventPreSaleOption
import com.sollezo.tickets.viewmodels.PreSaleViewModel
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

class AddPreSaleTicketActivity : AppCompatActivity() {

    private val preSaleViewModel by viewModel<PreSaleViewModel>()
    private val event by argument<BMEvent>(ARG_EVENT)

    /**
     * Shared by the adapter and every holder; holders read it by adapterPosition, so it must stay
     * in the same order as the rows shown.
     */
    private val items = mutableListOf<BMEventPreSaleOption>()
    /**
     * Holds the typed text per option value outside the views, so recycled rows refill from it in
     * bind and onDone can send it as the request payload.
     */
    private val optionsMap = mutableMapOf<String, String>()

    private val optionsAdapter = object : RecyclerView.Adapter<OptionHolder>() {

        fun setOptions(preSaleOptions: List<BMEventPreSaleOption>) {
            items.clear()
            items.addAll(preSaleOptions)
            notifyDataSetChanged()
        }

        // Returns true when any option has null or empty text, marking each such option missing
        // and refreshing its row so bind shows the required-field error; for options a and b with
        // only a filled, b is flagged and the result is true.
        fun hasMissingOptions(): Boolean {
            clearErrors()
            val missingOptions = items.filter { optionsMap[it.value].isNullOrEmpty() }
            return if (missingOptions.isNotEmpty()) {
                missingOptions.forEach {
                    val position = items.indexOf(it)
                    items[position].missing = true
                    notifyItemChanged(position)
                }
                true
            } else {
                false
            }
        }

        // Resets the flag only on options that now have text; options still empty keep their flag
        // and are flagged again by the caller.
        private fun clearErrors() {
            items.forEachIndexed { index, option ->
                if (!optionsMap[option.value].isNullOrEmpty()) {
                    option.missing = false
                    notifyItemChanged(index)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            OptionHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_bm_ticket_pre_sale_option, parent, false)
            )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: OptionHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    inner class OptionHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The holder may not be tied to a row, for example while it is being removed, so
                // text is stored only when it has a valid position.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    optionsMap[items[adapterPosition].value] = s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        init {
            itemView.findViewById<TextInputEditText>(R.id.tiOption).setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    onDone()
                }
                // Returning false leaves the event unconsumed, so the field's default handling of
                // the action still runs after onDone.
                false
            }
        }

        fun bind(preSaleOption: BMEventPreSaleOption) {
            itemView.findViewById<TextInputLayout>(R.id.tilOption).hint = preSaleOption.name
            itemView.findViewById<TextInputLayout>(R.id.tilOption).error =
                if (preSaleOption.missing == true) {
                    itemView.context.getString(R.string.required_field)
                } else {
                    null
                }
            // The watcher is taken off while setText fills the field from optionsMap, so binding
            // does not write back into the map; it is added again at the end of bind.
            itemView.findViewById<TextInputEditText>(R.id.tiOption).removeTextChangedListener(textWatcher)
            itemView.findViewById<TextInputEditText>(R.id.tiOption)
                .setText(optionsMap[preSaleOption.value] ?: "")
            // Focus the first missing field and show the keyboard
            if (preSaleOption.missing == true && items.indexOfFirst { it.missing == true } == adapterPosition) {
                // Only the row at the index of the first flagged option passes the check, so with
                // rows 1 and 3 flagged only row 1 takes focus.
                itemView.findViewById<TextInputEditText>(R.id.tiOption).requestFocus()
                (itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    0
                )
            }
            itemView.findViewById<TextInputEditText>(R.id.tiOption).addTextChangedListener(textWatcher)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pre_sale_ticket)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvTitle).text = event.name
        findViewById<RecyclerView>(R.id.rvPreSaleOptions).apply {
            adapter = optionsAdapter
        }

        // An event without options still gets one field, keyed "barcode", so the form is never
        // empty.
        optionsAdapter.setOptions(
            if (event.preSaleOptions.isNullOrEmpty()) {
                listOf(
                    BMEventPreSaleOption(
                        "Código de barras",
                        "barcode"
                    )
                )
            } else {
                event.preSaleOptions
            }
        )

        findViewById<MaterialButton>(R.id.btnAdd).setOnClickListener { onDone() }
    }

    private fun onDone() {
        if (optionsAdapter.hasMissingOptions()) {
            return
        }
        val loading = BMGenericDialogFragment.newInstance(
            DialogSettings(
                DialogType.PROGRESS,
                ""
            )
        )
        loading.show(supportFragmentManager, BMGenericDialogFragment.TAG)
        // Works on a copy so the added eventId never enters optionsMap, which is checked and
        // reused if the user submits again after a failure.
        val options = optionsMap.toMutableMap()
        options["eventId"] = event.id.toString()
        // The callback result is destructured into a ticket code and a failure; each is handled on
        // its own when non-null, and the progress dialog is dismissed first in both cases.
        preSaleViewModel.addPreSaleTicket(options) { (ticketCode, failure) ->
            loading.dismiss()
            ticketCode?.also {
                setResult(RESULT_OK)
                finish()
            }
            failure?.also {
                BMGenericDialogFragment.newInstance(
                    DialogSettings(
                        type = DialogType.ALERT,
                        message = getString(R.string.error_adding_ticket)
                    )
                ).show(supportFragmentManager, BMGenericDialogFragment.TAG)
            }
        }
    }

    companion object {

        /**
         * Passed as the request code in start, so the caller can match this activity's result.
         */
        const val REQUEST_CODE_ADD_PRE_SALE_TICKET = 0x4567

        private const val ARG_EVENT = "EVENT"

        /**
         * Does nothing when callingActivity is null; otherwise starts this screen for a result
         * with the event as its extra.
         */
        fun start(callingActivity: FragmentActivity?, event: BMEvent) {
            callingActivity?.startActivityForResult(
                Intent(callingActivity, AddPreSaleTicketActivity::class.java)
                    .putExtra(ARG_EVENT, event), REQUEST_CODE_ADD_PRE_SALE_TICKET
            )
        }
    }
}
