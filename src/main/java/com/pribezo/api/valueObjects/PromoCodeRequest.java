/*
 * Request that submits a promo code for this number.
 */
package com.pribezo.api.valueObjects;

public class PromoCodeRequest extends RequestBase {
    public String promo_code;

    public PromoCodeRequest() {
        this.request_type = "promoCode";
    }
}
