/*
 * Request that reports whether a notice was displayed; display_y_n is N until the caller sets it
 * otherwise.
 */
package com.pribezo.api.valueObjects;

public class NoticeDisplayRequest extends RequestBase {
    public String display_y_n;
    public String notice_id;

    public NoticeDisplayRequest() {
        this.request_type = "noticeDisplay";
        this.display_y_n = "N";
    }
}
