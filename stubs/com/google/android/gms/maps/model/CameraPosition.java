// Stand-in for Google Maps' CameraPosition: where the camera of a GoogleMap points.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + "}";
    }
}
