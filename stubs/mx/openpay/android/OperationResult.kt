// Stand-in for Openpay's mx.openpay.android.OperationResult (the Openpay Android SDK isn't served),
// written from this project's callers: the value a successful operation gives.
package mx.openpay.android

class OperationResult<T>(val result: T)
