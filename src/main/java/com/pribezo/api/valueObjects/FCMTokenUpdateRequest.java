/*
 * Request that sends the device's current push messaging token to the server.
 */
package com.pribezo.api.valueObjects;

public class FCMTokenUpdateRequest extends RequestBase {
    public String fcm_token;

    public FCMTokenUpdateRequest(){
        this.request_type = "updateTokenFCM";
    }
}
