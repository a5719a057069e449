/*
 * Shows a payment provider's page in a WebView and turns its redirects and script callbacks into
 * purchase-flow steps in the shared PurchaseViewModel. When the selected provider is
 * "paypal-plus", a local HTML asset is loaded instead, the payment URL and user contact data are
 * passed into it once loading finishes, and the page reports back through a JavaScript bridge
 * named "Android". For other providers the given URL is loaded directly, and only redirects to the
 * success or error URLs end the flow. A progress dialog is shown before loading and `onSuccess` is
 * called on the dialog view model after each page finishes.
 */
package com.sollezo.tickets.ui.purchase

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.services.SollezoMemoryService
import com.sollezo.core.ui.dialogs.DialogButton
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import java.net.URLDecoder
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class WebPaymentValidationFragment : Fragment() {

    /**
     * Read from the arguments bundle that `newInstance` fills, under the keys in the companion
     * object.
     */
    internal val url by argument<String>( ARG_URL )
    internal val paymentId by argument<String>( ARG_PAYMENT_ID )
    internal val operationId by argument<Int>( ARG_OPERATION_ID )

    /**
     * Supplies the current user's email, name and phone for the PayPal Plus page.
     */
    private val bmMemoryService: SollezoMemoryService by inject()

    /**
     * Shared with the host activity, so setting `purchaseStep` here moves the purchase flow
     * outside this fragment.
     */
    private val dialogViewModel: SollezoDialogViewModel by sharedViewModel()
    private val purchaseViewModel: PurchaseViewModel by sharedViewModel()
    private val accountViewModel: AccountViewModel by sharedViewModel()

    // Escapes a value embedded in a single-quoted JavaScript string argument
    private fun String.escapeForJs(): String =
            replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" )

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View {
        return inflater.inflate( R.layout.fragment_pay_pal, container, false )
    }

    override fun onViewCreated( view: View, savedInstanceState: Bundle? ) {
        super.onViewCreated( view, savedInstanceState )
        // JavaScript is enabled so that both the `evaluateJavascript` call and the bridge object
        // can run in the page.
        requireView().findViewById<WebView>( R.id.wbPayPal ).settings.apply {
            setSupportZoom( true )
            useWideViewPort     = true
            javaScriptEnabled   = true
            domStorageEnabled   = true
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
        }


        // The client is installed before any `loadUrl` call, so the first page load and its
        // redirects are seen.
        requireView().findViewById<WebView>( R.id.wbPayPal ).webViewClient = object : WebViewClient() {

            override fun onPageFinished( view: WebView?, uri: String? ) {
                super.onPageFinished( view, uri )

                // For PayPal Plus, the finished page is sent a `paypalPlus(...)` call. Mode falls
                // back to "live" when the provider config has no "mode" entry, and missing user
                // fields become empty strings. Each value is escaped so that quotes or line breaks
                // cannot end the single-quoted literals.
                if ( purchaseViewModel.selectedProvider.value?.identifier  == "paypal-plus" ) {

                    val bmUser = bmMemoryService.getBmUser()
                    requireView().findViewById<WebView>( R.id.wbPayPal ).evaluateJavascript(
                            String.format(
                                    "javascript:paypalPlus('%s','%s','%s','%s','%s')",
                                    url.escapeForJs(),
                                    ( purchaseViewModel.selectedProvider.value?.config?.get( "mode" ) ?: "live" ).escapeForJs(),
                                    ( bmUser?.email ?: "" ).escapeForJs(),
                                    ( bmUser?.name ?: "" ).escapeForJs(),
                                    ( bmUser?.phone ?: "" ).escapeForJs()
                                                            ), null
                                                                                    )
                }


                // Runs for every finished page, including pages in between during redirects, so it
                // can fire more than once per payment.
                dialogViewModel.onSuccess()

            }

            // String overload used by older Android versions; both overloads share the same URL
            // check below.
            override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                                                 ): Boolean {
                return shouldOverrideUrlLoading(url)
            }

            override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                                                 ): Boolean {
                return shouldOverrideUrlLoading(request.url.toString())
            }

            // Returning true keeps the WebView from loading the URL itself, and returning false
            // lets navigation continue in place.
            private fun shouldOverrideUrlLoading( url: String ): Boolean {

                Log.i( "Web Payment", "shouldOverrideUrlLoading() URL : $url")
                when {
                    // The check is a prefix match, so the success URL may carry query parameters.
                    url.startsWith(REDIRECT_URL_OK) -> {
                        purchaseViewModel.purchaseStep.value = PurchaseStep.PurchaseSummary
                        return true
                    }

                    url.startsWith(REDIRECT_URL_KO) -> {
                        // Takes the text after the last "error=" and up to the first "&token",
                        // then URL-decodes it. For example,
                        // "…/error?error=Card%20declined&token=x" gives "Card declined". If
                        // "error=" is absent, the whole URL is decoded and used as the message.
                        val errorMessage = URLDecoder.decode(
                                url.split( "error=" ).last().split( "&token" ).first(),
                                "UTF-8"
                                                            )

                        // The button first resets `uiController` with only its last flag set, then
                        // routes by provider. For any provider not listed, only that reset happens
                        // and the step stays the same.
                        dialogViewModel.showAlert(
                                activity!!,
                                DialogSettings(
                                        DialogType.ALERT,
                                        errorMessage,
                                        "No se pudo realizar la compra",
                                        false,
                                        positiveButton = DialogButton(
                                                onClick = {
                                                    purchaseViewModel.uiController.value = PurchaseUIController( null, null, null, null, null, true )
                                                    when(purchaseViewModel.selectedProvider.value?.identifier ) {
                                                        "paypal-plus", "paypal-api" -> {
                                                            purchaseViewModel.purchaseStep.value = PurchaseStep.TransactionProviders
                                                        }

                                                        "openpay-3ds" -> {
                                                            // Card data is cleared before going back, so the
                                                            // next attempt starts with empty card fields.
                                                            purchaseViewModel.clearCardInfo()
                                                            // A null or empty saved-card list sends the user to
                                                            // card entry, and otherwise to the list of saved
                                                            // cards.
                                                            purchaseViewModel.purchaseStep.value = if (accountViewModel.cards.value.isNullOrEmpty())
                                                            { PurchaseStep.CardInfo() }
                                                            else { PurchaseStep.UserCards }
                                                        }
                                                    }

                                                }
                                                           )
                                             )
                                            )
                        return true
                    }

                    else -> {
                        // Any other URL, including pages of the provider itself, loads normally
                        // inside the WebView.
                        return false
                    }
                }
            }
        }

        // Shown before loading starts, and paired with the `onSuccess` call made when a page
        // finishes.
        dialogViewModel.show( getString( R.string.conecting_with_transaction_provider ), false, true )


        // The bridge is added before `loadUrl`, because an added interface only becomes visible to
        // pages loaded after it.
        if( purchaseViewModel.selectedProvider.value?.identifier == "paypal-plus" ) {
            requireView().findViewById<WebView>( R.id.wbPayPal )
                    .addJavascriptInterface( PayPalPlusInterface(), "Android" )

            requireView().findViewById<WebView>( R.id.wbPayPal )
                    .loadUrl( "file:///android_asset/paypalplus.html" )
        }
        else  {
            requireView().findViewById<WebView>( R.id.wbPayPal ).loadUrl( url )
        }
    }

    /**
     * Inner class so that bridge calls can reach the fragment's view models. The page calls these
     * methods on a WebView background thread, so each one moves to the UI thread before touching
     * LiveData. If the fragment is no longer attached to an activity, `activity?` makes the call
     * do nothing.
     */
    inner class PayPalPlusInterface {

        @JavascriptInterface
        fun getPayerID( payerId: String ) {
            activity?.runOnUiThread {
                // The callback result is destructured into response and error, and each is handled
                // on its own. A response moves to the summary step, and an error goes to the
                // dialog view model.
                purchaseViewModel.executePayPalPlus( operationId, paymentId, payerId ) { ( response, error ) ->
                    response?.let { purchaseViewModel.purchaseStep.value = PurchaseStep.PurchaseSummary }
                    error?.let { dialogViewModel.onError( it ) }
                }
            }
        }

        @JavascriptInterface
        fun getPaypalError( error: String ) {
            activity?.runOnUiThread {
                // Shows the error text sent by the page. The button returns to provider selection
                // after the same `uiController` reset used for redirect errors.
                dialogViewModel.showAlert(
                        activity!!,
                        DialogSettings(
                                DialogType.ALERT,
                                error,
                                "Lo sentimos",
                                false,
                                positiveButton = DialogButton(
                                        onClick = {
                                            purchaseViewModel.uiController.value = PurchaseUIController( null, null, null, null, null, true )
                                            purchaseViewModel.purchaseStep.value = PurchaseStep.TransactionProviders
                                                             }
                                                     )
                                         )
                                        )
             }
        }
    }

    companion object {
        /**
         * Prefixes compared against every navigation URL in `shouldOverrideUrlLoading`.
         */
        const val REDIRECT_URL_OK = "https://payments.example/purchase/success"
        const val REDIRECT_URL_KO = "https://payments.example/purchase/error"

        private const val REDIRECT_PURCHASE_DOMAIN = "https://payments.example/purchase"

        private const val ARG_URL = "URL"
        private const val ARG_PAYMENT_ID = "PAYMENT_ID"
        private const val ARG_OPERATION_ID = "OPERATION_ID"

        @JvmStatic
        fun newInstance( url: String, operationID: Int?, paymentID: String? ): WebPaymentValidationFragment {
            return WebPaymentValidationFragment().withArguments(
                    ARG_URL to url,
                    ARG_PAYMENT_ID to paymentID,
                    ARG_OPERATION_ID to operationID

                                                               )
        }
    }
}
