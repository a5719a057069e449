// Stand-in for Openpay's mx.openpay.android.exceptions.OpenpayServiceException (the Openpay Android SDK
// isn't served), written from this project's callers: an error answered by the payment service, with
// its description, error code and HTTP status.
package mx.openpay.android.exceptions

class OpenpayServiceException(
    val description: String,
    val errorCode: Int,
    val httpErrorCode: Int
) : Exception(description)
