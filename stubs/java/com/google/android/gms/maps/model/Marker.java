/*
 * Stand-in for Google Maps (a renderer backed by Play services), written for this project from the
 * calls the app makes: a plain map view that shows markers and info windows as views.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final MarkerOptions options;
    private final View icon;
    private final GoogleMap map;
    private Object tag;

    public Marker(MarkerOptions options, View icon, GoogleMap map) {
        this.options = options;
        this.icon = icon;
        this.map = map;
    }

    /**
     * Always the position from the options; a Google Maps marker can be moved with setPosition,
     * which this stub lacks.
     */
    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    /**
     * The view that shows this marker on the map.
     */
    public View getIcon() {
        return icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
