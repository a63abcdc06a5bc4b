/*
 * Reply to an email verification, carrying only the common response fields.
 */
package com.pribezo.api.valueObjects;

public class EmailVerifyResponse extends ResponseBase {
}
