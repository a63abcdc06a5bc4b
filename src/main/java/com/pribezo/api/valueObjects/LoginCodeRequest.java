/*
 * Request asking the server to send a login code for the number.
 */
package com.pribezo.api.valueObjects;

public class LoginCodeRequest extends RequestBase {
    public LoginCodeRequest() {
        this.request_type = "sendLoginCode";
    }
}
