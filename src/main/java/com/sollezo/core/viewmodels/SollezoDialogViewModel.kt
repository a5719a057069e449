/*
 * Publishes the state of one shared progress dialog as LiveData. show sets LOADING with its
 * message, and onSuccess and onError move to SUCCESS or ERROR while keeping the previous
 * showProgress choice. The alert and options methods are not part of that state; each builds a
 * fragment and shows it on the given activity's fragment manager.
 */
package com.sollezo.core.viewmodels

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollezo.core.ui.dialogs.BMGenericDialogFragment
import com.sollezo.core.ui.dialogs.BMOptionDialogFragment
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.OptionsManager

enum class DialogState { LOADING, SUCCESS, ERROR }

data class DialogStateHolder(
    val dialogState: DialogState,
    val message: String?,
    val cancelable: Boolean,
    val showProgress: Boolean
)

/** Drives the shared SollezoDialogFragment (progress, success, error) and opens the other dialogs. */
class SollezoDialogViewModel : ViewModel() {

    /**
     * There is no initial value, so observers receive nothing until the first show, onSuccess or
     * onError.
     */
    private val _state = MutableLiveData<DialogStateHolder>()
    val state: LiveData<DialogStateHolder> = _state

    fun show(message: String?, cancelable: Boolean = true, showProgress: Boolean = true) {
        _state.value = DialogStateHolder(DialogState.LOADING, message, cancelable, showProgress)
    }

    fun onSuccess() {
        // Success and error states are always cancelable; showProgress is carried over, or true
        // when nothing was shown before.
        _state.value = DialogStateHolder(DialogState.SUCCESS, null, true,
            _state.value?.showProgress ?: true)
    }

    fun onError(message: String?) {
        _state.value = DialogStateHolder(DialogState.ERROR, message, true,
            _state.value?.showProgress ?: true)
    }

    fun showAlert(activity: FragmentActivity, settings: DialogSettings) {
        BMGenericDialogFragment.newInstance(settings)
            .show(activity.supportFragmentManager, BMGenericDialogFragment.TAG)
    }

    fun <T> showOptionsDialog(activity: FragmentActivity, optionsManager: OptionsManager<T>) {
        BMOptionDialogFragment.newInstance(optionsManager)
            .show(activity.supportFragmentManager, BMOptionDialogFragment.TAG)
    }
}
