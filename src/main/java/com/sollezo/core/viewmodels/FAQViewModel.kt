/*
 * Fetches the FAQ list from the data source, shows loading and then success or error through the
 * given dialog view model, and exposes the result as read-only LiveData.
 */
package com.sollezo.core.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.core.datasources.FAQDataSource
import com.sollezo.core.extensions.with
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.core.ui.document.FAQ

class FAQViewModel(
    val faqDataSource: FAQDataSource,
    val schedulerProvider: SchedulerProvider
) : RxViewModel() {

    private val _faqs = MutableLiveData<List<FAQ>>()
    val faqs: LiveData<List<FAQ>> = _faqs

    fun getFaqs(dialogViewModel: SollezoDialogViewModel) {
        dialogViewModel.show("Loading FAQS...", true, true)
        launch {
            faqDataSource.getFaqs().with(schedulerProvider).subscribe({ faqs ->
                dialogViewModel.onSuccess()
                // postValue can be called from a background thread, so this works whichever
                // scheduler the callback runs on.
                _faqs.postValue(faqs)
            }) {
                dialogViewModel.onError(it.localizedMessage)
            }
        }
    }
}
