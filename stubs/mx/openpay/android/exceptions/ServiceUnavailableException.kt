// Stand-in for Openpay's mx.openpay.android.exceptions.ServiceUnavailableException (the Openpay Android
// SDK isn't served), written from this project's callers: the payment service could not be reached.
package mx.openpay.android.exceptions

class ServiceUnavailableException(message: String?, cause: Throwable? = null) : Exception(message, cause)
