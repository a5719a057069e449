/*
 * Displays one team balance received through the launch intent: its name and total at the top, and
 * its transactions in a list below, with each row drawn by BalanceMovementHolder. The balance
 * object stays fixed for the life of the screen. The adapter reads teamBalance.transactions
 * directly, so the list shows exactly what was passed in. Tapping the scan card forwards the same
 * balance to BMTeamBalanceScanActivity.
 */
package com.sollezo.core.ui.balance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.models.BMTeamBalance
import com.sollezo.core.models.BMTeamTransaction
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * This activity shows a team balance and its movements. The scan card opens the screen that
 * shows the user's QR code.
 */
class BMTeamBalanceActivity : AppCompatActivity() {

    companion object {
        private const val ARG_TEAM_BALANCE = "TEAM_BALANCE"

        /**
         * Starts the activity
         *
         * @param context the context
         * @param balance the team balance to be shown.
         */
        @JvmStatic
        fun start(context: Context, balance: BMTeamBalance) {
            // The balance travels as an intent extra, so BMTeamBalance must be Parcelable or
            // Serializable for putExtra to accept it. The key is the same one the teamBalance
            // delegate is given.
            context.startActivity(
                Intent(context, BMTeamBalanceActivity::class.java)
                    .putExtra(ARG_TEAM_BALANCE, balance)
            )
        }
    }

    private val teamBalance: BMTeamBalance by argument(ARG_TEAM_BALANCE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bm_team_balance)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = teamBalance.name
        val tvBalance = findViewById<TextView>(R.id.tvBalance)
        // The format follows the default locale, so 1234.5 becomes "$1234.50" with a dot separator
        // or "$1234,50" where a comma is used. No grouping separator is added.
        tvBalance.text = String.format("$%.2f", teamBalance.balance)
        findViewById<MaterialCardView>(R.id.scanCard).setOnClickListener {
            BMTeamBalanceScanActivity.start(this, teamBalance)
        }

        val rvMovements = findViewById<RecyclerView>(R.id.rvMovements)
        rvMovements.adapter = object : RecyclerView.Adapter<BalanceMovementHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceMovementHolder =
                BalanceMovementHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_bm_team_balance_movement, parent, false
                    )
                )

            // Count and binding index the same list, so each position maps to one transaction, and
            // an empty list shows no rows.
            override fun getItemCount(): Int = teamBalance.transactions.size

            override fun onBindViewHolder(holder: BalanceMovementHolder, position: Int) {
                holder.bind(teamBalance.transactions[position])
            }
        }
    }

    inner class BalanceMovementHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val accentColor: Int

        /**
         * The accent colour is resolved once per holder from the theme attribute, falling back to
         * bm_colorAccent when the theme leaves it unset. The TypedArray is recycled only after the
         * colour has been read.
         */
        init {
            val array =
                itemView.context.theme.obtainStyledAttributes(R.styleable.SollezoCoreStyleAttributes)
            accentColor = array.getColor(
                R.styleable.SollezoCoreStyleAttributes_bm_accent_color,
                ContextCompat.getColor(itemView.context, R.color.bm_colorAccent)
            )
            array.recycle()
        }

        fun bind(movement: BMTeamTransaction) {
            val tvComment = itemView.findViewById<TextView>(R.id.tvComment)
            tvComment.text = movement.comment
            val tvDate = itemView.findViewById<TextView>(R.id.tvDate)
            // createdAt is treated as seconds since the epoch and scaled to the milliseconds Date
            // expects, so 1700000000 becomes 1700000000000. The result is shown in the device's
            // locale and time zone.
            tvDate.text = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
                .format(Date(movement.createdAt * 1000))
            val tvOrder = itemView.findViewById<TextView>(R.id.tvOrder)
            tvOrder.text = String.format("Orden: %d", movement.id)
            val tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)
            // Only the magnitude is printed, so -12.5 shows as "$12.50". The direction comes from
            // the icon and tint set below, not from a sign.
            tvAmount.text = String.format("$%.2f", abs(movement.amount))
            val ivAmount = itemView.findViewById<ImageView>(R.id.ivAmount)
            // Positive amounts get the accent tint and the add icon. Zero and negative amounts
            // both fall to the else branches and get the divider tint and the remove icon.
            ivAmount.setColorFilter(
                if (movement.amount > 0) {
                    accentColor
                } else {
                    ContextCompat.getColor(itemView.context, R.color.bm_dividerColor)
                }
            )
            itemView.findViewById<ImageView>(R.id.ivAmount).setImageResource(
                if (movement.amount > 0)
                    R.drawable.ic_bm_amount_add
                else
                    R.drawable.ic_bm_amount_remove
            )

        }
    }
}
