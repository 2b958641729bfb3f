// Replacement for the Azure Mobile Services client's HTTP response type: the Azure client is not
// served by any registry, and the in-process replacement (see MobileServiceClient) has no HTTP
// response to describe, so this type is empty and callbacks receive null.
package com.microsoft.windowsazure.mobileservices.http;

public class ServiceFilterResponse {
}
