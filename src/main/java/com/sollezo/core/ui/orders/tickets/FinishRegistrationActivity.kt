/*
 * Confirmation screen shown after a purchase is linked. The toolbar's back navigation and a done
 * button both close it.
 */
package com.sollezo.core.ui.orders.tickets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.sollezo.core.R
import com.sollezo.core.ui.base.SollezoActivity

/** Shown after a purchase is linked: tells the user where the linked tickets are. */
class FinishRegistrationActivity : SollezoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_registration)
        // Navigation goes through onBackPressed, so it behaves the same as the system back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<MaterialButton>(R.id.btnDone).setOnClickListener { finish() }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, FinishRegistrationActivity::class.java))
        }
    }
}
