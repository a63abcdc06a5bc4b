/*
 * Request for cash locations near a point, with latitude and longitude sent as strings.
 */
package com.pribezo.api.valueObjects;

public class CashLocationsRequest extends RequestBase {
    public String latitude;
    public String longitude;

    public CashLocationsRequest() {
        this.request_type = "getCashLocationsLatLng";
    }
}
