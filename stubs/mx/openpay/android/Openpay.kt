// Stand-in for Openpay's mx.openpay.android.Openpay (the Openpay Android SDK, a payment service, isn't
// served), written from this project's callers. It reaches no payment service and answers unpaid:
// createToken fails through the callback's onError with an OpenpayServiceException (HTTP 402).
// Its one hook, tokenizer, is set only by the tests, whose code makes the token that answers paid.
// Results arrive on the main looper, as the SDK's do.
package mx.openpay.android

import android.os.Handler
import android.os.Looper
import mx.openpay.android.exceptions.OpenpayServiceException
import mx.openpay.android.model.Card
import mx.openpay.android.model.Token

class Openpay(
    private val merchantId: String,
    private val apiKey: String,
    private val productionMode: Boolean
) {

    val deviceCollectorDefaultImpl: DeviceCollectorDefaultImpl = DeviceCollectorDefaultImpl()

    fun createToken(card: Card, operationCallBack: OperationCallBack<Token>) {
        val tokenize = tokenizer
        Handler(Looper.getMainLooper()).post {
            if (tokenize == null) {
                operationCallBack.onError(
                    OpenpayServiceException("The payment service did not accept the card", 3005, 402))
            } else {
                operationCallBack.onSuccess(OperationResult(tokenize(card)))
            }
        }
    }

    companion object {
        /** Null: tokenization answers unpaid. Only the tests set it. */
        @JvmStatic
        @Volatile
        var tokenizer: ((Card) -> Token)? = null
    }
}
