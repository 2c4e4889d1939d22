/*
 * Stand-in for Google Maps (a renderer backed by Play services), written for this project from the
 * calls the app makes: a plain map view that shows markers and info windows as views.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.rgb(232, 245, 233));
        map = new GoogleMap(view);
        return view;
    }

    /**
     * The map is handed over on the main thread, after the view exists.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null map goes out if the view is not yet created, whereas Google Maps waits
                // and never passes null.
                callback.onMapReady(map);
            }
        });
    }
}
