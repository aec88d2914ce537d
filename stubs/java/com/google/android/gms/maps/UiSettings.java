/* Stand-in for Google Play services' map UiSettings: it only holds the switches set on it. */
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Switches start false here; the library starts compass, gestures and zoom controls on.
     */
    public boolean compass, myLocationButton, rotateGestures, scrollGestures, tiltGestures,
            zoomControls, zoomGestures;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
