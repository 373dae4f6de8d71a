// Stand-in for Google Maps' GoogleMap: it keeps the map type, the camera and the markers, and
// calls the app's listeners. getMarkers(), dragMarker() and clickMap() are for tests, which use
// them to look at the map and to act on it as a user would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final Runnable onChange;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0));
    private OnMarkerDragListener dragListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener clickListener;

    /** onChange runs after each change that the map's view shows. */
    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        onChange.run();
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target);
        onChange.run();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    /** Moves at once: this stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in marker options");
        Marker marker = new Marker(options, removed -> {
            if (markers.remove(removed)) onChange.run();
        });
        markers.add(marker);
        onChange.run();
        return marker;
    }

    /** For tests: the markers on the map now, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** For tests: drags a draggable marker on this map to a point, as a user's long press and drag would. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable() || !markers.contains(marker)) return;
        if (dragListener != null) dragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (dragListener != null) dragListener.onMarkerDrag(marker);
        if (dragListener != null) dragListener.onMarkerDragEnd(marker);
    }

    /** For tests: a tap on the map at a point. */
    public void clickMap(LatLng at) {
        if (clickListener != null) clickListener.onMapClick(at);
    }
}
