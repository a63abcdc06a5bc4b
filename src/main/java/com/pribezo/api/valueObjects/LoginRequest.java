/*
 * Request that logs in with the number and the login code from the base class.
 */
package com.pribezo.api.valueObjects;

public class LoginRequest extends RequestBase {
    public LoginRequest() {
        this.request_type = "login";
    }
}
