/*
 * Reply holding the FAQ list as question and answer pairs.
 */
package com.pribezo.api.valueObjects;

public class FAQResponse extends ResponseBase {
    public FAQ[] faqs;

    public class FAQ {
        public String question;
        public String answer;
    }
}
