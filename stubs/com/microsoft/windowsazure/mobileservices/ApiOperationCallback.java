// Replacement for the Azure Mobile Services client's callback type: the Azure client is not served
// by any registry, so this small stand-in (see MobileServiceClient) takes its place.
package com.microsoft.windowsazure.mobileservices;

import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

/**
 * Receives the outcome of {@link MobileServiceClient#invokeApi}: the result and a null exception on
 * success, a null result and an exception whose message is the server's error code on failure.
 */
public interface ApiOperationCallback<E> {
    void onCompleted(E result, Exception exception, ServiceFilterResponse response);
}
