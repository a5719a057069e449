/*
 * Hosts the sign-in fragment and waits for a signed-in user, then returns RESULT_OK to whoever
 * started it. The fragment and this activity resolve the same activity-scoped AccountViewModel, so
 * a successful sign-in in the fragment updates user, and the observer here closes the screen.
 * Callers start it through the companion helpers and check for REQUEST_SOLLEZO_LOGIN in their own
 * onActivityResult.
 */
package com.sollezo.core.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sollezo.core.R
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.core.viewmodels.AccountViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SollezoLoginActivity : SollezoActivity() {

    private val accountViewModel: AccountViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.signInContainer, SollezoLoginFragment.newInstance().withArguments(SollezoLoginFragment.ARG_SHOW_BACK to true))
        transaction.commit()

        // The emitted user is ignored; any value that reaches this observer ends the screen with
        // RESULT_OK.
        accountViewModel.user.nonNullObserve(this) { _ ->
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {

        const val REQUEST_SOLLEZO_LOGIN = 1001

        fun start(callingActivity: FragmentActivity) {
            callingActivity.startActivityForResult(Intent(callingActivity, SollezoLoginActivity::class.java), REQUEST_SOLLEZO_LOGIN)
        }

        fun startFromFragment(callingFragment: Fragment) {
            // Started from the fragment, so the result is delivered to that fragment's
            // onActivityResult rather than only to its activity.
            callingFragment.startActivityForResult(Intent(callingFragment.context, SollezoLoginActivity::class.java), REQUEST_SOLLEZO_LOGIN)
        }
    }
}
