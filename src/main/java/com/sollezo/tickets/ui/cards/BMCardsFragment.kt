/*
 * Shows the user's saved cards in a list where one can be selected, deleted or a new one added,
 * and drives the purchase flow from that choice. The observed account card list fills the adapter.
 * An empty list sends the flow straight to card entry. Tapping a row records its position in
 * selectedIndex and the card in the purchase view model, and the first such tap enables the
 * continue button. That button asks for the CVV and then advances to confirmation. Row holders
 * read selectedIndex while binding to draw the selection stroke.
 */
package com.sollezo.tickets.ui.cards

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.extensions.dpToPx
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.models.BMCard
import com.sollezo.core.ui.dialogs.DialogButton
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.core.ui.dialogs.InputManager
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class BMCardsFragment : Fragment() {

    private val purchaseViewModel by sharedViewModel<PurchaseViewModel>()
    private val accountViewModel by sharedViewModel<AccountViewModel>()
    private val dialogViewModel by sharedViewModel<SollezoDialogViewModel>()

    /**
     * Null means no card is chosen yet. Otherwise it is an adapter position compared against each
     * holder's position in bind.
     */
    private var selectedIndex: Int? = null

    private val cardAdapter = object : RecyclerView.Adapter<CardHolder>() {
        val items = mutableListOf<BMCard>()

        // Replaces the whole list and redraws every row. selectedIndex is left untouched, so it
        // keeps pointing at the same position in the new list.
        fun setCards(cards: List<BMCard>) {
            items.clear()
            items.addAll(cards)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CardHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bm_user_card, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bm_cards, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvCards).adapter = cardAdapter
        requireView().findViewById<FloatingActionButton>(R.id.btnAddCard).setOnClickListener {
            // addingCard = true marks this card entry as adding to an existing list, unlike the
            // default used when the list is empty.
            purchaseViewModel.purchaseStep.value = PurchaseStep.CardInfo(addingCard = true)
        }

        // An empty list skips this screen and goes to card entry with default arguments. A
        // non-empty list only refreshes the rows.
        accountViewModel.cards.nonNullObserve(viewLifecycleOwner) { cards ->
            if (cards.isEmpty()) {
                purchaseViewModel.purchaseStep.value = PurchaseStep.CardInfo()
            } else {
                cardAdapter.setCards(cards)
            }
        }

        // Starts with the button disabled. Its action opens an input dialog whose message shows
        // the selected card's last four digits, or nothing if no card is set.
        purchaseViewModel.uiController.value = PurchaseUIController(
            buttonEnabled = false,
            buttonAction = {
                dialogViewModel.showAlert(
                    activity!!,
                    DialogSettings(
                        type = DialogType.INPUT,
                        message = "Ingresa el cvv de la tarjeta con terminación %s".format(purchaseViewModel.selectedCard?.cardNumber?.takeLast(4).orEmpty()),
                        cancelable = true,
                        inputManager = InputManager(
                            hint = "CVV",
                            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            maxCharacters = 3,
                            onSubmit = {
                                if (it.length == 3) {
                                    // Only input of exactly three characters is stored and
                                    // advances the step. Shorter input leaves the step unchanged.
                                    purchaseViewModel.cvv = it
                                    purchaseViewModel.purchaseStep.value =
                                        PurchaseStep.Confirmation
                                }
                            }
                        )
                    )
                )
            }
        )
    }

    private fun setSelected(position: Int) {
        // Only the first selection replaces the controller, which turns the continue button on.
        if (selectedIndex == null) {
            purchaseViewModel.uiController.value = PurchaseUIController(
                buttonEnabled = true
            )
        }
        // Tapping the already selected row does nothing. For example, with row 1 selected, tapping
        // row 3 redraws rows 1 and 3 and stores items[3] as the selected card.
        if (selectedIndex == null || position != selectedIndex) {
            val oldSelected = selectedIndex
            selectedIndex = position
            if (oldSelected != null) cardAdapter.notifyItemChanged(oldSelected)
            cardAdapter.notifyItemChanged(position)
            purchaseViewModel.selectedCard = cardAdapter.items[position]
        }
    }

    /**
     * Asks for confirmation first. Accepting starts the account deletion with an empty callback,
     * and the list then changes only through the observed cards.
     */
    private fun deleteCard(card: BMCard) {
        dialogViewModel.showAlert(
            activity!!,
            DialogSettings(
                type = DialogType.ALERT,
                message = String.format("Confirme para eliminar la tarjeta con terminacion %s", card.cardNumber),
                positiveButton = DialogButton(
                    text = getString(R.string.accept),
                    onClick = {
                        accountViewModel.deleteCard(card) {}
                        // A deleted selected card is no longer selected, and continue waits for another.
                        if (card == purchaseViewModel.selectedCard) {
                            selectedIndex = null
                            purchaseViewModel.selectedCard = null
                            purchaseViewModel.uiController.value = PurchaseUIController(buttonEnabled = false)
                        }
                    }
                ),
                negativeButton = DialogButton(getString(R.string.cancel))
            )
        )
    }

    inner class CardHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val strokeSelectedColor: Int

        init {
            // Takes the stroke color from the theme's accent attribute, falling back to
            // bm_colorAccent. The array is recycled right after so the styled attributes are
            // released.
            val array = itemView.context.obtainStyledAttributes(R.styleable.SollezoCoreStyleAttributes)
            strokeSelectedColor = array.getColor(R.styleable.SollezoCoreStyleAttributes_bm_accent_color, ContextCompat.getColor(v.context, R.color.bm_colorAccent))
            array.recycle()
            // Uses the position at click time, not at creation time, so recycled holders select
            // the row they currently show.
            itemView.setOnClickListener { setSelected(adapterPosition) }
        }

        fun bind(card: BMCard) {
            val isSelected = adapterPosition == selectedIndex
            itemView.findViewById<MaterialCardView>(R.id.cardContainer).apply {
                setStrokeColor(if (isSelected) strokeSelectedColor else ContextCompat.getColor(itemView.context, android.R.color.transparent))
                // Selected rows get a 2dp accent stroke. Other rows get a zero-width transparent
                // one, which clears a stroke left over from recycling.
                strokeWidth = itemView.dpToPx(if (isSelected) 2.0f else 0f)
            }
            itemView.findViewById<TextView>(R.id.tvCardHolder).text = card.cardName
            // Only the last four digits are shown, so a number ending in 1234 appears as "****
            // **** **** 1234".
            itemView.findViewById<TextView>(R.id.tvCardNumber).text = String.format("**** **** **** %s", card.cardNumber.takeLast(4))
            itemView.findViewById<TextView>(R.id.tvCardYearMonth).text = String.format("%s/%s", card.cardMonth, card.cardYear)
            itemView.findViewById<ImageView>(R.id.ivCardBrand).setImageDrawable(
                when (card.cardBrand) {
                    "visa" -> ContextCompat.getDrawable(itemView.context, R.drawable.ic_card_visa)
                    "mastercard" -> ContextCompat.getDrawable(itemView.context, R.drawable.ic_card_mastercard)
                    else -> null
                }
            )
            // Rebound on every bind so a recycled row deletes the card it currently shows.
            itemView.findViewById<MaterialButton>(R.id.btnDeleteCard).setOnClickListener { deleteCard(card) }
        }
    }
}
