/*
 * Reply carrying one notice. A notice has English and Spanish texts, a type, a link and a display
 * interval in seconds held as a string. notice_id matches the field of the same name in
 * NoticeDisplayRequest.
 */
package com.pribezo.api.valueObjects;

public class NoticeResponse extends ResponseBase {
    public Notice notice;

    public class Notice {
        public String notice_id;
        public String interval_seconds;
        public String display_text_spanish;
        public String display_text;
        public String hyperlink;
        public String description_spanish;
        public String description;
        public String notice_desc;
        public String notice_type;
    }
}
