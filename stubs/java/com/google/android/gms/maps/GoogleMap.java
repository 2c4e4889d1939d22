/*
 * Stand-in for Google Maps (a renderer backed by Play services), written for this project from the
 * calls the app makes: a plain map view that shows markers and info windows as views.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the markers out on a plain view with a linear projection around the camera's target. A
 * marker tap goes to the marker listener; unless it consumes the tap, the info window opens. A tap
 * on the info window goes to its listener.
 */
public class GoogleMap {

    static final int TILE_SIZE = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private boolean myLocationEnabled;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().getBitmap());
        }
        final Marker marker = new Marker(options, icon, this);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    // Unlike Google Maps, a tap that is not consumed does not move the camera to
                    // the marker.
                    marker.showInfoWindow();
                }
            }
        });
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        markers.add(marker);
        place(icon, marker.getPosition());
        return marker;
    }

    /**
     * Called by Marker.showInfoWindow: one info window at a time, placed at its marker.
     */
    public void showInfoWindow(final Marker marker) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            // Only the title is shown, whereas the default window of Google Maps also shows the
            // snippet.
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(Color.WHITE);
            title.setTextColor(Color.BLACK);
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.removeView(infoWindow);
        infoWindow = window;
        // The adapter's view is shown live, whereas Google Maps draws it once as a still image.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        place(window, marker.getPosition());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept: no location dot or button is drawn and no permission is checked,
        // though Google Maps throws SecurityException without location permission.
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, view.getWidth(), view.getHeight());
        for (Marker marker : markers) {
            place(marker.getIcon(), marker.getPosition());
        }
        // Camera moves close the info window here, whereas on Google Maps it stays open with its
        // marker.
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, with no animation, unlike Google Maps.
        moveCamera(update);
    }

    /**
     * Puts the view's bottom centre on the point, with the target at the centre of the map.
     */
    private void place(View child, LatLng position) {
        double pixelsPerDegree = TILE_SIZE * Math.pow(2, cameraPosition.zoom) / 360;
        child.setTranslationX((float) (view.getWidth() / 2.0 + (position.longitude - cameraPosition.target.longitude) * pixelsPerDegree) - child.getWidth() / 2f);
        child.setTranslationY((float) (view.getHeight() / 2.0 - (position.latitude - cameraPosition.target.latitude) * pixelsPerDegree) - child.getHeight());
    }
}
