// Stand-in for Openpay's mx.openpay.android.model.Card (the Openpay Android SDK isn't served), written
// from this project's callers: the card data sent for tokenization.
package mx.openpay.android.model

class Card {
    var holderName: String? = null
    var cardNumber: String? = null
    var expirationMonth: String? = null
    var expirationYear: String? = null
    var cvv2: String? = null
}
