/*
 * Request for a notice to show for this number.
 */
package com.pribezo.api.valueObjects;

public class NoticeRequest extends RequestBase {
    public NoticeRequest() {
        this.request_type = "getNotice";
    }
}
