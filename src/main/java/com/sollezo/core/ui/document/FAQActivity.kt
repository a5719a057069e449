/*
 * Shows a list of frequently asked questions. The activity connects a RecyclerView to a FAQAdapter
 * and observes the view model's faqs data, passing each emitted list to the adapter. It then asks
 * the view model to load the list, and the result comes back to the adapter through that observer.
 */
package com.sollezo.core.ui.document

import android.os.Bundle
import androidx.recyclerview.widget.SimpleItemAnimator
import com.sollezo.core.R
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.core.viewmodels.FAQViewModel
import kotlinx.android.synthetic.main.activity_faq.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class FAQActivity : SollezoActivity() {

    private val viewModel: FAQViewModel by viewModel()
    private val faqAdapter: FAQAdapter by lazy { FAQAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        rvFAQ.setHasFixedSize(true)
        rvFAQ.adapter = faqAdapter
        // Change animations are turned off, so an updated item is redrawn in place without the
        // cross-fade. The cast assumes the list keeps a SimpleItemAnimator.
        rvFAQ.itemAnimator.run {
            (this as SimpleItemAnimator).supportsChangeAnimations = false
        }
        viewModel.faqs.nonNullObserve(this) { faqAdapter.setFaqs(it) }
        // The base activity's bmDialogViewModel is passed into the request.
        viewModel.getFaqs(bmDialogViewModel)
    }
}
