/*
 * Stand-in for Google Maps (a renderer backed by Play services), written for this project from the
 * calls the app makes: a plain map view that shows markers and info windows as views.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a target with a zoom, or bounds to fit in the map's size less the padding.
 */
public class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, zoom, current.bearing);
        }
        // A linear fit on the larger span, unlike the Mercator fit of Google Maps; e.g. a 1-degree
        // span in 256 pixels gives log2(360), about 8.5.
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        int size = Math.max(Math.min(width, height) - 2 * padding, GoogleMap.TILE_SIZE);
        float fit = span > 0 ? (float) (Math.log(size * 360 / (GoogleMap.TILE_SIZE * span)) / Math.log(2)) : GoogleMap.MAX_ZOOM;
        return new CameraPosition(bounds.getCenter(), Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, fit)), current.bearing);
    }
}
