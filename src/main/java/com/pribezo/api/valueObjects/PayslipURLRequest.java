/*
 * Request for the payslip URL of this number.
 */
package com.pribezo.api.valueObjects;

public class PayslipURLRequest extends RequestBase {
    public PayslipURLRequest() {
        this.request_type = "getPayslipUrl";
    }
}
