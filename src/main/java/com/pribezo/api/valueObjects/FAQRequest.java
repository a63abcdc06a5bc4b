/*
 * Request for the FAQ list in the language named by lang.
 */
package com.pribezo.api.valueObjects;

public class FAQRequest extends RequestBase {
    public String lang;

    public FAQRequest() {
        this.request_type = "getFAQs";
    }
}
