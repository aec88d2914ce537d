/*
 * Stand-in for Google Play services' map Projection. The visible region is worked out from the
 * camera alone, as a 256-pixel-square world seen through a 512 x 512 window at the camera's zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Linear degree spans, no Mercator stretch; the library projects the map view's actual
        // pixels.
        double halfSpan = Math.min(180.0, 360.0 / Math.pow(2, camera.zoom));
        double lat = camera.target.latitude, lon = camera.target.longitude;
        LatLng southwest = new LatLng(Math.max(-85.0, lat - halfSpan / 2), lon - halfSpan);
        LatLng northeast = new LatLng(Math.min(85.0, lat + halfSpan / 2), lon + halfSpan);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
