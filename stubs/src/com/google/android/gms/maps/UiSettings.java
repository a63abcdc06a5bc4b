// Stand-in for Google Maps' map controls: keeps the settings it is given.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean _compassEnabled;

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
    }
}
