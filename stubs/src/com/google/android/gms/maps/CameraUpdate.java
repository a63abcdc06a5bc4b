// Stand-in for Google Maps' camera move: keeps the target it was made for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLng _target;
    final float _zoom;
    final LatLngBounds _bounds;
    final int _padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
        _padding = padding;
    }
}
