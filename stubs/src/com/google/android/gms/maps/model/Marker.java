// Stand-in for Google Maps' marker: a position and the app's tag.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng _position;
    private Object _tag;

    public Marker(LatLng position) {
        _position = position;
    }

    public LatLng getPosition() {
        return _position;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }
}
