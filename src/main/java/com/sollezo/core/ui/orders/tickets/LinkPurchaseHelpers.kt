package com.sollezo.core.ui.orders.tickets

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.StringRes
import com.sollezo.core.ui.base.SollezoActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hides the soft keyboard from the focused view. */
fun Activity.hideKeyboard() {
    val view = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** The trimmed text of the field, or "" when it has none. */
fun EditText.textOrEmpty(): String = text?.toString()?.trim() ?: ""

/** Shows [message] in the shared progress dialog. */
fun SollezoActivity.showProgressMessage(@StringRes message: Int) {
    bmDialogViewModel.show(getString(message), false, true)
}

/**
 * Reports [error] (a server text when [dynamicMessage], else a generic one): in the shared dialog
 * when [popup], and always to [listener].
 */
fun SollezoActivity.showProgressMessageFromError(
    error: String?,
    dynamicMessage: Boolean,
    popup: Boolean,
    listener: (String?) -> Unit
) {
    val message = if (dynamicMessage && !error.isNullOrBlank()) error else "Ocurrió un error, inténtalo de nuevo."
    if (popup) {
        bmDialogViewModel.show(null, true, true)
        bmDialogViewModel.onError(message)
    }
    listener(message)
}

/** Runs [block] on [scope] after [delayMillis]. */
fun launchDelayed(delayMillis: Long, scope: CoroutineScope, block: () -> Unit): Job =
    scope.launch {
        delay(delayMillis)
        block()
    }
