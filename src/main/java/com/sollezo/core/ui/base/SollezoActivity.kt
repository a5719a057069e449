package com.sollezo.core.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.dialogs.SollezoDialogFragment
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.core.viewmodels.DialogState
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * This Activity provides the common functionality to all the Activities which are part of
 * Sollezo app.
 */
open class SollezoActivity : AppCompatActivity() {

    /**
     * AccountViewModel obtained through Koin.
     */
    private val accountViewModel by viewModel<AccountViewModel>()

    /**
     * SollezoDialogViewModel whose state drives the shared Sollezo dialog.
     * It is obtained through Koin's viewModel() extension, scoped to this Activity.
     */
    val bmDialogViewModel by viewModel<SollezoDialogViewModel>()

    private val bmDialog by SollezoDialogFragment.lazyInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bmDialogViewModel
            .state
            .nonNullObserve(this) { state ->
                if (
                    state.dialogState == DialogState.LOADING &&
                    bmDialog.dialog?.isShowing != true
                ) {
                    // The showing check stops repeated LOADING emissions from showing the same
                    // dialog fragment again while it is already on screen (its window may not be
                    // drawn yet). Only LOADING is acted on here.
                    bmDialog.show(supportFragmentManager, SollezoDialogFragment.TAG)
                }
            }
    }
}
