/*
 * Reply listing cash locations near the requested point. Each location has a retailer, address,
 * phone, coordinates and distance, all held as strings as the server sent them.
 */
package com.pribezo.api.valueObjects;

import java.util.List;

public class CashLocationsResponse extends ResponseBase {
    public List<CashLocation> cash_locations;

    public class CashLocation {
        public String city;
        public String latitude;
        public String longitude;
        public String phone;
        public String distance;
        public String retailer;
        public String street;
    }
}
