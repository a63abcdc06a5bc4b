// Stand-in for Google Maps' map: draws nothing, keeps its markers, camera and settings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> _markers = new ArrayList<>();
    private final UiSettings _uiSettings = new UiSettings();
    private OnMarkerClickListener _onMarkerClickListener;
    private CameraUpdate _camera;
    private boolean _myLocationEnabled;

    /**
     * The listener is only stored here, and no marker click ever reaches it, unlike Google Maps.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void animateCamera(CameraUpdate update) {
        _camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        _markers.add(marker);
        return marker;
    }
}
