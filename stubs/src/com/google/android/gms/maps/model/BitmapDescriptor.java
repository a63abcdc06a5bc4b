// Stand-in for Google Maps' marker image: the drawable resource it names.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int _resourceId;

    BitmapDescriptor(int resourceId) {
        _resourceId = resourceId;
    }
}
