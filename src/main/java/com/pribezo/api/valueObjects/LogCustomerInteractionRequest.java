/*
 * Request that logs a customer interaction using only the common request fields.
 */
package com.pribezo.api.valueObjects;

public class LogCustomerInteractionRequest extends RequestBase {
    public LogCustomerInteractionRequest() {
        this.request_type = "logCustomerInteraction";
    }
}
