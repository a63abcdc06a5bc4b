/*
 * Request that asks the server to verify the given email address.
 */
package com.pribezo.api.valueObjects;

public class EmailVerifyRequest extends RequestBase {
    public String email;

    public EmailVerifyRequest() {
        this.request_type = "verifyEmail";
    }
}
