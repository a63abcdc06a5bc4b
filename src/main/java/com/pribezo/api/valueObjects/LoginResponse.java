/*
 * Reply to login, giving the number, its lifeline status and a numeric mvno_id.
 */
package com.pribezo.api.valueObjects;

public class LoginResponse extends ResponseBase {
    public int mvno_id;
    public String lifeline_status;
    public String msisdn;
}
