/*
 * Shows a single document: it reads a title, a zoom flag and a document address from its launch
 * arguments, sets the toolbar title and back navigation, and hands rendering to a DocumentFragment
 * placed in the document container.
 */
package com.sollezo.core.ui.document

import android.os.Bundle
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.ui.base.SollezoActivity
import kotlinx.android.synthetic.main.activity_document.*

class DocumentActivity : SollezoActivity() {

    private val documentTitle: String by argument(ARG_TITLE, "")
    private val isZoom: Boolean? by argument(ARG_ZOOM, false)
    private val document: String by argument(ARG_DOCUMENT)
    companion object {
        const val ARG_TITLE = "TITLE"
        const val ARG_ZOOM = "ZOOM"
        const val ARG_DOCUMENT = "DOCUMENT"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        tvTitle.text = documentTitle
        // The nullable zoom flag falls back to false, and no download flag is passed, so the
        // fragment keeps its download button hidden on this screen.
        supportFragmentManager.beginTransaction().replace(R.id.documentContainer, DocumentFragment.newInstance(document, isZoom ?: false)).commit()
    }


}
