/*
 * Reply to a push token update, with only the common response fields.
 */
package com.pribezo.api.valueObjects;

public class FCMTokenUpdateResponse extends ResponseBase {
    public FCMTokenUpdateResponse() { }
}
