/*
 * Renders a document address inside a WebView and picks one of two loading paths. Arguments packed
 * by newInstance are read back when the view is created: zoom settings are applied first, then a
 * PDF address goes to PdfWebViewClient together with the shared dialog view model, while any other
 * address is loaded straight as a page. On the PDF path an optional button sends the same address
 * to the system DownloadManager, which saves it in the public Downloads folder.
 */
package com.sollezo.core.ui.document

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import kotlinx.android.synthetic.main.fragment_document.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class DocumentFragment : Fragment() {

    /**
     * Scoped to the host activity, so this fragment and the activity work on the same dialog view
     * model instance.
     */
    private val dialogViewModel by sharedViewModel<SollezoDialogViewModel>()
    private val document: String by argument(ARG_DOCUMENT)
    private val isZoom: Boolean by argument(ARG_ZOOM, false)
    private val showDownloadButton: Boolean by argument(ARG_SHOW_DOWNLOAD_BUTTON, false)

    companion object {
        const val ARG_DOCUMENT = "DOCUMENT"
        const val ARG_ZOOM = "ZOOM"
        const val ARG_SHOW_DOWNLOAD_BUTTON = "SHOW_DOWNLOAD_BUTTON"

        @JvmStatic
        fun newInstance(document: String, isZoom: Boolean = false, showDownloadButton: Boolean = false) = DocumentFragment().withArguments(
            ARG_DOCUMENT to document, ARG_ZOOM to isZoom,ARG_SHOW_DOWNLOAD_BUTTON to showDownloadButton
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_document, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().documentWebView.setBackgroundColor(Color.TRANSPARENT)
        requireView().documentWebView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            // When zoom is requested, text is drawn at 350 percent of normal size; otherwise the
            // WebView keeps its default text zoom.
            if (isZoom)
                textZoom = 350
        }
        // PDFs are rendered through PdfWebViewClient; anything else is loaded directly
        if (document.contains(".pdf")) {
            requireView().btnDownload.setOnClickListener { download() }
            // The click listener is attached either way; only the visibility decides whether the
            // button can be tapped.
            requireView().btnDownload.visibility = if (showDownloadButton) View.VISIBLE else View.GONE
            requireView().documentWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            requireView().documentWebView.settings.apply {
                // JavaScript and DOM storage are switched on only on this branch, so addresses
                // loaded directly in the else branch keep the WebView defaults.
                javaScriptEnabled = true
                domStorageEnabled = true
            }
            PdfWebViewClient(requireView().documentWebView, dialogViewModel).loadPdfUrl(document)
        } else {
            requireView().documentWebView.loadUrl(document)
        }
    }

    /**
     * The saved file takes the last path segment of the address, so ".../files/estado.pdf" is
     * saved as "estado.pdf", and "documento.pdf" is used when the address has no path segment.
     */
    private fun download() {
        val request = DownloadManager.Request(Uri.parse(document))
        request.setDescription("Descargando Archivo...")
        request.setTitle("Sollezo SPEI")
        // The media scan and the notification shown on completion are only requested on API 11 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            Uri.parse(document).lastPathSegment ?: "documento.pdf"
        )
        // If the fragment is no longer attached, context is null, the safe cast yields null and no
        // download is queued.
        val manager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        manager?.enqueue(request)
    }
}
