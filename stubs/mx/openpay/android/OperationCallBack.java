// Stand-in for Openpay's mx.openpay.android.OperationCallBack (the Openpay Android SDK isn't served),
// written from this project's callers. Java, as in the SDK, because the project overrides onSuccess
// both with a nullable and with a non-null parameter, which only a Java interface allows.
package mx.openpay.android;

import mx.openpay.android.exceptions.OpenpayServiceException;
import mx.openpay.android.exceptions.ServiceUnavailableException;

public interface OperationCallBack<T> {

    void onError(OpenpayServiceException error);

    void onCommunicationError(ServiceUnavailableException error);

    void onSuccess(OperationResult<T> operationResult);
}
