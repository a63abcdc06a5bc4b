/*
 * Reply to a promo code, with effect giving its result as text.
 */
package com.pribezo.api.valueObjects;

public class PromoCodeResponse extends ResponseBase {
    public String effect;
}
