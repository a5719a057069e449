/*
 * Shows the wallet balance of the team passed in the launch intent. Once the account view model
 * delivers the current user, it fills in the user's name and a QR code. The balance text is set
 * once from the intent, while the name and QR code are redrawn for every user value the observer
 * receives.
 */
package com.sollezo.core.ui.balance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.sollezo.core.R
import com.sollezo.core.db.entity.BMUser
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.showBarcode
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.models.BMTeamBalance
import com.sollezo.core.viewmodels.AccountViewModel
import com.google.zxing.BarcodeFormat
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * This activity shows the team balance together with the user's name and a QR code holding the
 * user's public key.
 */
class BMTeamBalanceScanActivity : AppCompatActivity() {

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
            context.startActivity(
                Intent(context, BMTeamBalanceScanActivity::class.java)
                    .putExtra(ARG_TEAM_BALANCE, balance)
            )
        }
    }

    private val teamBalance: BMTeamBalance by argument(ARG_TEAM_BALANCE)
    private val bmAccountViewModel: AccountViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bm_team_balance_scan)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        val tvBalance = findViewById<TextView>(R.id.tvBalance)
        // Uses the same default-locale, two-decimal money format as the list screen, preceded by
        // the label text.
        tvBalance.text = String.format("Saldo en monedero: $%.2f", teamBalance.balance)
        // The QR payload is a JSON object with the single key publicKey, for example
        // {"publicKey":"<key>"}. The string form of that object is what showBarcode encodes, so
        // any reader of the code must parse it as JSON.
        bmAccountViewModel.user.nonNullObserve(this) { it: BMUser ->
            val tvUserName = findViewById<TextView>(R.id.tvUserName)
            tvUserName.text = it.name
            val ivQr = findViewById<ImageView>(R.id.ivQr)
            val json = JSONObject()
            json.put("publicKey", it.publicKey)
            ivQr.showBarcode(json.toString(), BarcodeFormat.QR_CODE)
        }
    }
}
