/*
 * Lists the fields the server may put on any reply: status, error code and message, transaction
 * id, a message and a deep link.
 */
package com.pribezo.api.valueObjects;

public abstract class ResponseBase {
    public String response_type;
    public String error_code;
    public String error_message;
    public String transaction_id;
    public String status;
    public String message;
    public String apk_deep_link;
}
