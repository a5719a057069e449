// Stand-in for Openpay's mx.openpay.android.Openpay (the Openpay Android SDK, a payment service, isn't
// served), written from this project's callers. It reaches no payment service and answers unpaid:
// createToken fails through the callback's onError with an OpenpayServiceException (HTTP 402).
// Only code among the tests may switch it to accept (Openpay.acceptTokens = true); it then checks the
// card (holder, number with its check digit, expiry not past, 3-4 digit cvv2), answers a bad card
// through onError as the service would, and otherwise gives a token made from the card.
// Results arrive on the main looper, as the SDK's do.
package mx.openpay.android

import android.os.Handler
import android.os.Looper
import mx.openpay.android.exceptions.OpenpayServiceException
import mx.openpay.android.model.Card
import mx.openpay.android.model.Token
import java.security.MessageDigest
import java.util.Calendar

class Openpay(
    private val merchantId: String,
    private val apiKey: String,
    private val productionMode: Boolean
) {

    val deviceCollectorDefaultImpl: DeviceCollectorDefaultImpl = DeviceCollectorDefaultImpl()

    fun createToken(card: Card, operationCallBack: OperationCallBack<Token>) {
        val error: OpenpayServiceException? =
            if (!acceptTokens) OpenpayServiceException("The payment service did not accept the card", 3005, 402)
            else cardError(card)
        val token = if (error == null) Token(tokenFor(card)) else null
        Handler(Looper.getMainLooper()).post {
            if (error != null) operationCallBack.onError(error)
            else operationCallBack.onSuccess(OperationResult(token!!))
        }
    }

    private fun cardError(card: Card): OpenpayServiceException? {
        val number = card.cardNumber.orEmpty().filterNot { it == ' ' || it == '-' }
        val month = card.expirationMonth?.trim()?.toIntOrNull()
        val year = card.expirationYear?.trim()?.toIntOrNull()?.let { if (it < 100) 2000 + it else it }
        val now = Calendar.getInstance()
        val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH)
        return when {
            card.holderName.isNullOrBlank() ->
                OpenpayServiceException("holder_name is required", 1001, 400)
            !number.matches(Regex("[0-9]{13,19}")) || !luhn(number) ->
                OpenpayServiceException("The card number verification digit is invalid", 3001, 400)
            month == null || month !in 1..12 || year == null ->
                OpenpayServiceException("The expiration date is invalid", 1001, 400)
            year * 12 + (month - 1) < thisMonth ->
                OpenpayServiceException("The card has expired", 3002, 402)
            !card.cvv2.orEmpty().matches(Regex("[0-9]{3,4}")) ->
                OpenpayServiceException("The security code is invalid", 1001, 400)
            else -> null
        }
    }

    private fun luhn(number: String): Boolean {
        var sum = 0
        number.reversed().forEachIndexed { i, c ->
            var d = c - '0'
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }

    /** A token id made from the merchant and the card: the same card gives the same token. */
    private fun tokenFor(card: Card): String {
        val number = card.cardNumber.orEmpty().filterNot { it == ' ' || it == '-' }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            listOf(merchantId, number, card.expirationMonth, card.expirationYear, card.holderName)
                .joinToString("|").toByteArray()
        )
        return "tok" + digest.take(8).joinToString("") { "%02x".format(it) } + number.takeLast(4)
    }

    companion object {
        /** False: tokenization answers unpaid. Only tests set it to true. */
        @JvmStatic
        @Volatile
        var acceptTokens: Boolean = false
    }
}
