/*
 * Returns the observer for the chosen section on the unnumbered-section screen. It fills the
 * venue, zone, section and price labels, clears the quantity and adds one seat through the view
 * model, and wires the plus and minus buttons. It then observes the seat count again, so the total
 * and the button follow that count.
 */
package com.sollezo.tickets.ui.purchase

import android.view.View
import android.widget.TextView
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMSection
import com.sollezo.tickets.models.PurchaseUIController

/**
 * Shows an unnumbered section and lets the user pick how many tickets to reserve. A newly shown
 * section starts at one ticket, capped by its availability and maximum.
 */
internal fun sectionObserver(fragment: UnnumberedSectionFragment): (BMSection) -> Unit = { section ->
    val purchaseViewModel = fragment.purchaseViewModel
    val view = fragment.requireView()

    view.findViewById<TextView>(R.id.tvVenue).text = purchaseViewModel.venue.value?.name.orEmpty()
    view.findViewById<TextView>(R.id.tvZone).text = purchaseViewModel.getSectionZone(section)?.name.orEmpty()
    view.findViewById<TextView>(R.id.tvSection).text = section.name
    view.findViewById<TextView>(R.id.tvSectionPrice).text =
        fragment.getString(R.string.price_holder_float, section.price)

    purchaseViewModel.quantity = null
    purchaseViewModel.addUnnumberedSeat()

    view.findViewById<View>(R.id.btnAddSeat).setOnClickListener { purchaseViewModel.addUnnumberedSeat() }
    view.findViewById<View>(R.id.btnRemoveSeat).setOnClickListener { purchaseViewModel.removeUnnumberedSeat() }

    purchaseViewModel.unnumberedSeatsQuantity.removeObservers(fragment.viewLifecycleOwner)
    purchaseViewModel.unnumberedSeatsQuantity.nonNullObserve(fragment.viewLifecycleOwner) { quantity ->
        view.findViewById<TextView>(R.id.tvQuantity).text = quantity.toString()
        // Only the total, text visibility and button state are set; the other fields stay null,
        // which leaves those parts as they are. A price of 150.0 and a quantity of 3 give a total
        // of 450.0, and a quantity of 0 disables the button.
        purchaseViewModel.uiController.value = PurchaseUIController(
            totalText = fragment.getString(R.string.price_holder_float, section.price * quantity),
            textVisible = true,
            buttonEnabled = quantity > 0
        )
    }
}
