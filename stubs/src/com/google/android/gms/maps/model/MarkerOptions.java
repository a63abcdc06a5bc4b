// Stand-in for Google Maps' marker options.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng _position;
    private BitmapDescriptor _icon;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    /**
     * The icon is kept, but unlike Google Maps no getIcon returns it.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }
}
