/*
 * Shows one purchased ticket. onViewCreated fills the text views from the UserPurchase and Ticket
 * arguments, picks a starting barcode format, and wires the toggle controls. barcodeFormat is the
 * only mutable state. It must be set before configureBarcode first runs. After that, toggleBarcode
 * flips it and calls configureBarcode again. configureBarcode resizes the barcode image through a
 * ConstraintSet, updates the toggle icon and label, and redraws the barcode.
 */
package com.sollezo.core.ui.orders.tickets

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sollezo.core.R
import com.sollezo.core.di.SollezoProperties
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.dpToPx
import com.sollezo.core.extensions.showBarcode
import com.sollezo.core.extensions.span
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.models.Ticket
import com.sollezo.core.models.UserPurchase
import com.google.zxing.BarcodeFormat
import org.koin.android.ext.android.getKoin
import java.text.SimpleDateFormat
import java.util.Locale

class TicketFragment : Fragment() {

    /**
     * Read lazily from Koin, and only when the event's team has no entry in teamBarcodeFormatMap.
     */
    private val defaultBarcodeFormat: BarcodeFormat by lazy {
        getKoin().getProperty(SollezoProperties.BARCODE_FORMAT)
    }
    private val purchase: UserPurchase by argument(ARG_PURCHASE)
    private val ticket: Ticket by argument(ARG_TICKET)
    /**
     * Assigned in onViewCreated before configureBarcode first reads it. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var barcodeFormat: BarcodeFormat

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bm_ticket, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A team-specific format overrides the default. For example, teamID 34 starts as CODE_128,
        // and any other team starts with the Koin property.
        barcodeFormat = teamBarcodeFormatMap[purchase.event.teamID] ?: defaultBarcodeFormat
        requireView().findViewById<TextView>(R.id.tvBarcode).text = ticket.barcode
        requireView().findViewById<TextView>(R.id.tvZone).text = ticket.zoneName
        requireView().findViewById<TextView>(R.id.tvDoor).text = ticket.access ?: "N/A"
        requireView().findViewById<TextView>(R.id.tvSection).text = ticket.sectionName
        requireView().findViewById<TextView>(R.id.tvSeat).text = ticket.seatCode
        requireView().findViewById<TextView>(R.id.tvType).text = ticket.discount ?: "Adulto"
        requireView().findViewById<TextView>(R.id.tvPurchaseCode).text = purchase.purchase?.code
            ?: ""
        // When the purchase has no inner purchase object, this shows "0".
        requireView().findViewById<TextView>(R.id.tvPurchaseNumber).text =
            String.format(Locale.getDefault(), "%s", purchase.purchase?.id ?: 0)
        requireView().findViewById<TextView>(R.id.tvPrice).text =
            String.format(Locale.getDefault(), "$%.2f", ticket.subtotal)
        // The commission is total minus subtotal, so a total of 115.0 with a subtotal of 100.0
        // shows "$15.00". The default locale decides the decimal separator.
        requireView().findViewById<TextView>(R.id.tvCommission).text =
            String.format(Locale.getDefault(), "$%.2f", ticket.total - ticket.subtotal)
        // The icon and the label trigger the same toggle.
        requireView().findViewById<ImageView>(R.id.ivToggleBarcode).setOnClickListener {
            toggleBarcode()
        }
        requireView().findViewById<TextView>(R.id.tvToggleBarcode).setOnClickListener {
            toggleBarcode()
        }
        configureBarcode()

        val event = ticket.event
        requireView().findViewById<TextView>(R.id.tvEvent).text = event.name
        requireView().findViewById<TextView>(R.id.tvVenue).text = event.venue?.name ?: ""
        // dateString must match this pattern, or parse throws ParseException. The output shows
        // day, abbreviated month and time, followed by the literal suffix HRS.
        val inFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = inFormat.parse(event.dateString)
        val outFormat = SimpleDateFormat("dd MMM - HH:mm 'HRS'", Locale.getDefault())
        requireView().findViewById<TextView>(R.id.tvDateTime).text = outFormat.format(date)
    }

    private fun toggleBarcode() {
        // From QR the format always becomes CODE_128. Any other format becomes QR, including a
        // default that is neither of the two.
        barcodeFormat =
            if (barcodeFormat == BarcodeFormat.QR_CODE) BarcodeFormat.CODE_128 else BarcodeFormat.QR_CODE
        configureBarcode()
    }

    private fun configureBarcode() {
        // Cloning the layout's current constraints means applyTo changes only the barcode image's
        // width and ratio and keeps every other constraint.
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.ticketConstrainLayout))
        when (barcodeFormat) {
            BarcodeFormat.QR_CODE -> {
                // QR codes are drawn square: 200dp wide with a 1:1 ratio.
                constraintSet.constrainWidth(
                    requireView().findViewById<ImageView>(R.id.ivBarcode).id,
                    requireView().findViewById<ImageView>(R.id.ivBarcode).dpToPx(200f)
                )
                constraintSet.setDimensionRatio(
                    requireView().findViewById<ImageView>(R.id.ivBarcode).id,
                    "1:1",
                )
            }

            else -> {
                // Linear barcodes get a wide strip: 300dp wide at 4:1, so about 75dp tall.
                constraintSet.constrainWidth(
                    requireView().findViewById<ImageView>(R.id.ivBarcode).id,
                    requireView().findViewById<ImageView>(R.id.ivBarcode).dpToPx(300f)
                )
                constraintSet.setDimensionRatio(
                    requireView().findViewById<ImageView>(R.id.ivBarcode).id,
                    "4:1",
                )
            }
        }
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.ticketConstrainLayout))

        val context = requireContext()
        // A primaryColor set in the theme wins over the bundled color resource. The TypedArray is
        // recycled only after the color has been read.
        val attrs =
            context.theme.obtainStyledAttributes(R.styleable.SollezoCoreStyleAttributes)
        val primaryColor = attrs.getColor(
            R.styleable.SollezoCoreStyleAttributes_bm_primary_color,
            ContextCompat.getColor(context, R.color.bm_colorPrimary)
        )
        attrs.recycle()

        // The icon and text describe the format the user would switch to, not the one currently
        // shown.
        requireView().findViewById<ImageView>(R.id.ivToggleBarcode).setImageResource(
            if (barcodeFormat == BarcodeFormat.QR_CODE) R.drawable.ic_barcode else R.drawable.ic_qr_code
        )
        val toggleText = getString(
            if (barcodeFormat == BarcodeFormat.QR_CODE) R.string.change_format_to_barcode else R.string.change_format_to_qr
        )
        requireView().findViewById<TextView>(R.id.tvToggleBarcode).text =
            SpannableString(toggleText).apply { span(toggleText, true, primaryColor) }
        // With no barcode value, the image is not redrawn, and only its size changes.
        ticket.barcode?.let {
            requireView().findViewById<ImageView>(R.id.ivBarcode).showBarcode(it, barcodeFormat)
        }
    }

    companion object {
        const val ARG_PURCHASE = "PURCHASE"
        const val ARG_TICKET = "TICKET"

        /**
         * Keyed by the event's teamID. Teams not listed here use the Koin default.
         */
        private val teamBarcodeFormatMap = mapOf(
            34 to BarcodeFormat.CODE_128
        )

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment TicketFragment.
         */
        @JvmStatic
        fun newInstance(purchase: UserPurchase, ticket: Ticket): TicketFragment {
            // The purchase and ticket delegates read these same keys back from the fragment's
            // arguments.
            return TicketFragment().withArguments(
                ARG_PURCHASE to purchase,
                ARG_TICKET to ticket
            )
        }
    }
}
