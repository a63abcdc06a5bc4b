/*
 * Request that logs one action, with optional device id, component, location and network type, all
 * sent as strings.
 */
package com.pribezo.api.valueObjects;

public class LogActionRequest extends RequestBase {
    public String action_type;
    public String device_id;
    public String component_id;
    public String latitude;
    public String longitude;
    public String network_type;

    public LogActionRequest() {
        this.request_type = "logAction";
    }
}
