/*
 * Lets the user edit their name and email: both fields are filled from the user LiveData, and Save
 * sends their current text through updateUser. Its AccountViewModel comes from Koin's viewModel(),
 * so it is scoped to this activity, not shared with the fragment's host. Open it with
 * start(context).
 */
package com.sollezo.core.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.sollezo.core.R
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.core.viewmodels.AccountViewModel
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.koin.androidx.viewmodel.ext.android.viewModel

class BMEditAccountActivity : SollezoActivity() {

    internal val accountViewModel: AccountViewModel by viewModel()

    companion object {
        @JvmStatic
        fun start(context: Context) {
            Intent(context, BMEditAccountActivity::class.java)
                .also { context.startActivity(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bm_edit_account)
        // The toolbar's navigation icon behaves like the system back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        accountViewModel.user.nonNullObserve(this) {
            findViewById<TextInputEditText>(R.id.tiName).setText(it.name)
            findViewById<TextInputEditText>(R.id.tiEmail).setText(it.email)
        }

        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener {
            // Both fields are always sent; success closes the screen, failure keeps it open and
            // shows the error.
            accountViewModel.updateUser(
                findViewById<TextInputEditText>(R.id.tiName).text.toString(),
                findViewById<TextInputEditText>(R.id.tiEmail).text.toString(),
                { finish() },
                {
                    // bmDialogViewModel is inherited from SollezoActivity; show is called with no
                    // message before onError reports the failure.
                    bmDialogViewModel.show(null)
                    bmDialogViewModel.onError(it)
                }
            )
        }
    }
}
