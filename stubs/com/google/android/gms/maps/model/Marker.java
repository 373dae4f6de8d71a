// Stand-in for Google Maps' Marker: a marker that GoogleMap.addMarker placed on a map.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private LatLng position;
    private final String title;
    private final boolean draggable;
    private final Consumer<Marker> onRemove;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off that map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.draggable = options.isDraggable();
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null");
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
