/*
 * Loads a PDF address through an online viewer page in a WebView and reports the load in the
 * dialog view model: progress on start, success on finish, and an error on a main-frame failure.
 */
package com.sollezo.core.ui.document

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import java.net.URLEncoder

/**
 * Shows a PDF in [webView] through an embedded online viewer (a WebView can't render PDFs),
 * reporting the load through the shared dialog.
 */
class PdfWebViewClient(
    private val webView: WebView,
    private val dialogViewModel: SollezoDialogViewModel
) : WebViewClient() {

    /**
     * Set by a main-frame error, so that the onPageFinished which follows does not report success.
     */
    private var failed = false

    fun loadPdfUrl(url: String) {
        webView.webViewClient = this
        // The PDF address is URL-encoded so that its own query stays inside the viewer's url
        // parameter.
        webView.loadUrl(VIEWER_URL + URLEncoder.encode(url, "UTF-8"))
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Reset on each start, so an earlier failure does not hide the success of a later load.
        failed = false
        dialogViewModel.show("Cargando documento...", true, true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (!failed) dialogViewModel.onSuccess()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // True for a null request or a main-frame request; errors of subresources are ignored.
        if (request?.isForMainFrame != false) {
            failed = true
            dialogViewModel.onError(error?.description?.toString() ?: "No se pudo cargar el documento")
        }
    }

    companion object {
        private const val VIEWER_URL = "https://docs.google.com/gview?embedded=true&url="
    }
}
