/*
 * Request that asks the server for balances, with an optional logged action attached.
 */
package com.pribezo.api.valueObjects;

public class BalanceRequest extends RequestBase {
    public LogActionRequest action;

    public BalanceRequest() {
        this.request_type = "getBalances";
    }
}
