// Stand-in for Openpay's mx.openpay.android.model.Token (the Openpay Android SDK isn't served), written
// from this project's callers: the id of a tokenized card.
package mx.openpay.android.model

class Token(val id: String)
