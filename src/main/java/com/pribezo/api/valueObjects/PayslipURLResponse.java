/*
 * Reply carrying the payslip link in payslip_url alongside the common fields.
 */
package com.pribezo.api.valueObjects;

public class PayslipURLResponse extends ResponseBase {
    public String payslip_url;
}
