/*
 * Shows establishments fetched from the web service as markers on a map, each with a custom info
 * window that opens that establishment's screen. onViewCreated reads the "LOCAISPROXIMOS" flag and
 * the "LOCATION" position from its arguments, then calls getEstablishments. Only that request's
 * success path calls getMapAsync, so the list is loaded before onMapReady runs. onMapReady adds
 * markers and info windows, handles the location permission and positions the camera. The camera
 * either fits all markers, fits a fixed pair of corner points when there are no markers, or zooms
 * to the passed position. configureMarkers fills markerEstablishmentMap and markersList, which the
 * info window and camera code later read.
 */
package br.com.lanratra.Controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.HomeActivity;
import br.com.lanratra.Model.Establishment.Establishment;
import br.com.lanratra.Model.ResponseLocations;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.PermissionUtils;
import br.com.lanratra.Utils.Utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapsController extends SupportMapFragment implements
        LocationListener,
        OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleMap.OnMarkerClickListener {

    private LocationManager locationManager;
    /**
     * Null until the first onMapReady call; onMapReady uses that null check so its one-time setup
     * runs only once.
     */
    private GoogleMap googleMap;
    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private boolean mPermissionDenied = false;
    private ArrayList<Establishment> establishments;
    /**
     * Keyed by the Marker object itself, so the info window can find the establishment behind the
     * clicked marker.
     */
    private Map<Marker, Establishment> markerEstablishmentMap = new HashMap<Marker, Establishment>();
    /**
     * Read only by configureCamera to build bounds around all markers.
     */
    private List<Marker> markersList = new ArrayList<Marker>();
    private static final float MIN_DISTANCE = 1000;
    private static final long MIN_TIME = 400;
    private static final LatLng BRASIL_LAT_LNG = new LatLng(-12.7011265, -61.8302712);
    /**
     * With the end point below, these are two opposite corners used as camera bounds when no
     * marker was added.
     */
    private static final LatLng BRASIL_LAT_LNG_START = new LatLng(1.6077564, -54.6267797);
    private static final LatLng BRASIL_LAT_LNG_END = new LatLng(-30.3295072, -58.1749855);
    static final CameraPosition BRASIL = new CameraPosition.Builder()
            .target(new LatLng(-13.4929601, -71.6081028))
            .zoom(4)
            .bearing(0)
            .build();
    /**
     * When true, the camera is positioned by enableMyLocation (on userPosition) instead of by
     * onMapReady.
     */
    private boolean moveToUser = false;
    private Location lastKnownLocation = null;
    /**
     * May be null, either because no "LOCATION" argument was given or because it held no value.
     * enableMyLocation then fits the markers instead.
     */
    private LatLng userPosition;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getBoolean returns false and getParcelable returns null for missing keys, so a partial
        // argument bundle is accepted.
        if (getArguments() != null) {
            System.out.println(getArguments().get("LOCAISPROXIMOS"));
            moveToUser = getArguments().getBoolean("LOCAISPROXIMOS");
            userPosition = getArguments().getParcelable("LOCATION");
        }
        getEstablishments();

    }
    
    /**
     * Call the web service. 
     * It recovers the establishments list
     */
    private void getEstablishments() {
        // Checks for a saved session and then for network access. Either failure shows a dialog
        // and no map setup happens.
        final SessionManager session = SessionManager.getInstance(getActivity());
        if (session.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                // Closed in both callbacks. onMapReady later opens a second dialog for the map
                // setup.
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Recuperando estabelecimentos");
                ConnectionService service = Utils.createRetrofitInstance();
                Call<ResponseLocations> call = service.getEstablishments(session.getAuthToken());
                call.enqueue(new Callback<ResponseLocations>() {
                    @Override
                    public void onResponse(Call<ResponseLocations> call, Response<ResponseLocations> response) {
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            establishments = response.body().getLocations();
                            // The map is requested only after establishments is assigned, which
                            // configureMarkers depends on.
                            getMapAsync(MapsController.this);
                        } else {
                            try {
                                // If reading the error body throws IOException, the exception is
                                // only printed.
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseLocations> call, Throwable t) {
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            } else {
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    private void configureMarkers() {
        // One 60×80 px bitmap is decoded and scaled once outside the loop, and it is shared by
        // every marker.
        Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_green_lupulo), 60, 80, false);

        for (Establishment e : establishments) {
            System.out.println("==> lat: " + e.getLatitude());
            // Coordinates arrive as strings that may use a decimal comma, and Double.parseDouble
            // accepts only a point: "-23,55" becomes "-23.55" and parses to -23.55. An
            // establishment with a malformed value gets no marker.
            String latitude = e.getLatitude().replace(",", ".");
            String longitude = e.getLongitude().replace(",", ".");
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(latitude);
                lng = Double.parseDouble(longitude);
            } catch (NumberFormatException ex) {
                continue;
            }
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(e.getName())
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
            // The tag holds the establishment's public id. The info-window click turns it into the
            // "IDESTABLISHMENT" argument, and onMarkerClick logs it.
            marker.setTag(e.getIdPublic());
            markerEstablishmentMap.put(marker, e);
            markersList.add(marker);
        }
    }

    private void configureInfoWindow() {
        // Clicking an info window replaces the container with the establishment screen. The
        // transaction is added to the back stack so Back returns to the map. The host must be a
        // HomeActivity, because the cast below throws ClassCastException otherwise.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                EstablishmentController establishmentController = new EstablishmentController();
                Bundle bundle = new Bundle();
                // Every marker gets a tag in configureMarkers, so getTag() is non-null here.
                bundle.putString("IDESTABLISHMENT", marker.getTag().toString());
                establishmentController.setArguments(bundle);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack("") //Habilitar o botao voltar
                        .replace(R.id.container, establishmentController)
                        .commit();

                ((HomeActivity) getActivity()).mapVisible = false;
            }
        });

        // Because getInfoWindow returns a full view, the map uses it as the whole window and does
        // not call getInfoContents.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Each marker was put in this map when it was created, so the lookup finds its
                // establishment.
                Establishment establishment = markerEstablishmentMap.get(marker);
                View v = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window, null);

                LatLng latLng = marker.getPosition();
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(establishment.getName());
                TextView address = (TextView) v.findViewById(R.id.address);
                address.setText(establishment.getAddress());
                TextView phone = (TextView) v.findViewById(R.id.phone);
                phone.setText(establishment.getPhone());
                RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);
                // The establishment's average is shown as the bar's star rating.
                ratingBar.setRating(establishment.getAverage());
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Fits the camera to every marker position, or to the two fixed corners when no marker was
     * added. For example, with markers at latitudes -10 and -20, the bounds span that range plus
     * 50 px of padding.
     */
    private void configureCamera() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (markersList.size() > 0) {
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
        } else {
            builder.include(BRASIL_LAT_LNG_START);
            builder.include(BRASIL_LAT_LNG_END);
        }
        final LatLngBounds bounds = builder.build();
        int padding = 50; // offset from edges of the map in pixels
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.moveCamera(cameraUpdate);
        // Closes the dialog opened in onMapReady, or the one left open when enableMyLocation falls
        // back here.
        DialogUtils.dismissProgressDialog();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * It adds the establishment markers, sets up the info windows and
     * positions the camera.
     */

    @Override
    public void onMapReady(GoogleMap map) {
        // Registered on every call, although the rest of the setup is guarded so that it runs only
        // once.
        map.setOnMarkerClickListener(this);
        try {
            if (googleMap == null) {
                // Stays open until the camera has been positioned or an exception is caught below.
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Buscando melhor posicionamento.");
                googleMap = map;
                configureMarkers();
                configureInfoWindow();
                // If the permission is missing, it is requested and the answer arrives in
                // onRequestPermissionsResult, which calls enableMyLocation when it is granted.
                if (ContextCompat.checkSelfPermission(this.getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request the permission; the answer comes back to this fragment.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_REQUEST_CODE);
                } else if (googleMap != null) {
                    // Access to the location has been granted to the app.
                    enableMyLocation();
                }
                // When moveToUser is true the camera is left alone here, and enableMyLocation
                // positions it either now or after the permission is granted.
                if (!moveToUser) {
                    configureCamera();
                }
            }
        } catch (Exception e) {
            // Any exception during setup closes the progress dialog so it does not stay on screen.
            e.printStackTrace();
            DialogUtils.dismissProgressDialog();
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With enabledOnly set to true, only enabled providers are considered.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        System.out.println("==> executeLocation");
        // The permission is checked again here because setMyLocationEnabled requires it and throws
        // SecurityException without it.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With every provider switched off there is no best one and no last location.
            lastKnownLocation = bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null;
            googleMap.setMyLocationEnabled(true);

            if (moveToUser) {
                if (userPosition == null) {
                    configureCamera();
                } else {
                    // Zooms to the passed position at level 12 with an animation, instead of
                    // fitting the markers.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(userPosition.latitude, userPosition.longitude), 12);
                    googleMap.animateCamera(cameraUpdate);
                    DialogUtils.dismissProgressDialog();
                }
            } else {
                configureCamera();
            }
        } else {
            System.out.println("Permissao nao concedida");
            // Without the permission, the camera still fits the markers so the map is usable.
            configureCamera();
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour, which moves the camera to the user's
        // location.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("==> onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // grantResults is empty when the request is cancelled, which is treated like a
                // denial. Denial shows only an explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("==> LOCATION_PERMISSION_REQUEST_CODE");
                    enableMyLocation();
                } else {
                    new AlertDialog.Builder(this.getActivity())
                            .setTitle("Permissão Necessária")
                            .setMessage("É preciso dar permissão para o aplicativo usar a sua localização")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        if (mPermissionDenied) {
            mPermissionDenied = false;
        }
    }

    private void configureLocation() {
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                // Request the permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else if (googleMap != null) {
            LocationManager service = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            String provider = service.getBestProvider(criteria, false);
            Location location = service.getLastKnownLocation(provider);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12);
            googleMap.animateCamera(cameraUpdate);
            locationManager.removeUpdates(this);
            DialogUtils.dismissProgressDialog();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Relies on every marker having a tag, which configureMarkers sets.
        System.out.println("==> Marker: " + marker.getTag().toString());
        marker.showInfoWindow();
        // Consume the event so the camera does not move to the marker.
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {

        // PermissionUtils.requestPermission receives the host cast to AppCompatActivity, so it
        // needs an AppCompatActivity host.
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission((AppCompatActivity) this.getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (googleMap != null) {
            // Moves to the new fix at zoom level 12 and then stops further updates from the
            // manager, if there is one.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12);
            googleMap.animateCamera(cameraUpdate);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            DialogUtils.dismissProgressDialog();
        }
    }

    /**
     * Required by LocationListener; the status and provider callbacks below do nothing.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
