/*
 * Reply to a login code request. It may carry campaign text and button labels in English and
 * Spanish, plus an offer link.
 */
package com.pribezo.api.valueObjects;

public class LoginCodeResponse extends ResponseBase {
    public String campaign_copy;
    public String campaign_button;
    public String campaign_copy_spanish;
    public String campaign_button_spanish;
    public String campaign_offer_url;
}
