/*
 * Runs the app's main screen: a toolbar, a navigation drawer and a container whose content
 * fragment is replaced by drawer items, the toolbar logo and the map menu. On creation it checks
 * fine location permission. Once the permission is settled, granted or denied, it loads the
 * signed-in user from the API, and only a successful response runs initNavigationDrawer, which
 * fills the drawer header and places the first timeline. Network location fixes keep userPosition
 * current, and the search and nearby-map screens receive it as an argument. The mapVisible and
 * hasLocationPermission flags decide whether a map may be pushed.
 */
package br.com.lanratra;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Controller.ChangePasswordController;
import br.com.lanratra.Controller.FavoriteController;
import br.com.lanratra.Controller.FeedUserController;
import br.com.lanratra.Controller.MapsController;
import br.com.lanratra.Controller.SearchController;
import br.com.lanratra.Controller.TimeLineController;
import br.com.lanratra.Model.User.ResponseGetUser;
import br.com.lanratra.Model.User.User;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    //region variables
    private FrameLayout container;
    private Toolbar toolbar;

    private FragmentManager fragmentManager;
    /**
     * Shared by every navigation path, so each one begins its own before committing.
     */
    private FragmentTransaction fragmentTransaction;

    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;

    private LocationManager mLocationManager;
    /**
     * Latest network fix, overwritten on every update. It stays null until the first
     * onLocationChanged, so a search or nearby screen opened before that receives a null LOCATION
     * argument.
     */
    private LatLng userPosition;

    /**
     * Set by a first back press on an empty back stack and cleared again 2000 ms later by a posted
     * runnable; a second press while it is true exits.
     */
    private boolean backPressed = false;
    /**
     * True after a map fragment has been pushed, false after back or any drawer navigation;
     * checked before pushing a map so repeated taps don't stack several maps.
     */
    public boolean mapVisible = false;
    /**
     * Stays false when the permission is denied, which turns both map entries, the options menu
     * and the nearby-locations item, into no-ops.
     */
    private boolean hasLocationPermission = false;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Given to requestLocationUpdates as the minimum time between updates in milliseconds; the
     * next constant is the minimum distance in metres.
     */
    private static final int LOCATION_REFRESH_TIME = 1000;
    private static final int LOCATION_REFRESH_DISTANCE = 50;

    /**
     * Null until recoverUser gets a successful response; the drawer header and the IDUSER
     * arguments read it, so the drawer is wired only after it is set.
     */
    private User currentUser;
    //endregion

    private View.OnClickListener logoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty back stack means the root timeline from initNavigationDrawer is the current
            // screen, so the logo does nothing then.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                System.out.println("========> " + getSupportFragmentManager().getBackStackEntryCount());

                FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                System.out.println("==> name: " + backStackEntry.getName());
                // The top entry's name is the tag given to addToBackStack, so a timeline already
                // on top is not pushed twice; from any other screen a new timeline is pushed and
                // mapVisible cleared because the map is no longer on top.
                if (!backStackEntry.getName().equals("TimeLine")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    TimeLineController timeLineController = new TimeLineController();
                    fragmentTransaction.replace(R.id.container, timeLineController).addToBackStack("TimeLine");
                    fragmentTransaction.commit();
                    mapVisible = false;
                }
            }
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            System.out.println("==> locationChange: " + location.toString());
            userPosition = new LatLng(location.getLatitude(),location.getLongitude());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            System.out.println("==> onStatusChanged: " + s);
        }

        @Override
        public void onProviderEnabled(String s) {
            System.out.println("==> onProviderEnabled: " + s);
        }

        @Override
        public void onProviderDisabled(String s) {
            System.out.println("==> onProviderDisabled: " + s);
        }
    };

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The logo inside the toolbar acts as a shortcut back to the timeline.
        toolbar.findViewById(R.id.logo_lanratra).setOnClickListener(logoListener);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        container = (FrameLayout) findViewById(R.id.container);

        fragmentManager = getSupportFragmentManager();
        // The initial timeline is placed by initNavigationDrawer, after the user loads, with no
        // back stack entry.
        fragmentTransaction = fragmentManager.beginTransaction();

        //region checkLocationPermission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is answered asynchronously in onRequestPermissionsResult, which starts
            // the updates and loads the user, so recoverUser is not called on this path.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }else{
            // Permission already held: location updates start and the user is loaded at once.
            hasLocationPermission = true;
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Uses the network provider only, with the time and distance limits above; the
            // listener just stores each fix.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    LOCATION_REFRESH_TIME,LOCATION_REFRESH_DISTANCE,
                    mLocationListener);
            recoverUser();
        }
        //endregion
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is only created once permission is granted, so it is still null here when
        // permission was never given.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Hands the answers to the fragments' own requests, such as the map's, on to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("==> onRequestPermissionsResult "+requestCode);
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // An empty grantResults array, as on an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("==> LOCATION_PERMISSION_REQUEST_CODE");
                    hasLocationPermission = true;
                    // The permission is checked again right before requestLocationUpdates, the
                    // call that needs it.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE,
                                mLocationListener);
                    }
                    recoverUser();
                } else {
                    // After a denial the user is still loaded so every screen except the map
                    // works; only hasLocationPermission stays false.
                    new AlertDialog.Builder(this)
                            .setTitle("Permissão Necessária")
                            .setMessage("Não será possível utilizar o mapa sem a permissão.")
                            .setPositiveButton("OK", null)
                            .show();
                    recoverUser();
                }
                // Other request codes end up doing nothing here beyond the super call.
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not examined, so each item of menu_map opens a plain map with no
        // arguments. Returning false, when a map is already shown or permission is missing, leaves
        // the selection unhandled.
        if (!mapVisible && hasLocationPermission){
            fragmentTransaction = fragmentManager.beginTransaction();
            MapsController mapsController = new MapsController();
            fragmentTransaction.replace(R.id.container, mapsController).addToBackStack("MapaLupulo");
            fragmentTransaction.commit();
            mapVisible = true;
            return true;
        }else{
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        System.out.println("==> COUNT " + getSupportFragmentManager().getBackStackEntryCount());
        // A non-empty stack pops one screen and clears mapVisible; only an empty stack reaches the
        // exit logic.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mapVisible = false;
            getSupportFragmentManager().popBackStack();
        } else {
            // Example: a press at 0 s shows the toast and sets the flag, and a second press at 1.5
            // s exits; if the second press comes at 2.5 s the runnable has already reset the flag,
            // so the toast shows again instead.
            if (backPressed) {
                backPressed = false;
                super.onBackPressed();
                finish();
            } else {
                backPressed = true;
                Toast.makeText(this, "Pressione novamente para sair", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressed = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Inicializa o drawer de navegação do app.
     */
    public void initNavigationDrawer() {

        // Requires currentUser to be set, because the header reads its name and id; recoverUser
        // calls it only after a successful response.
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();
                drawerLayout.closeDrawers();
                // Cleared before the switch, so the nearby-locations check below always sees false
                // and hasLocationPermission alone decides whether the map opens.
                mapVisible = false;
                switch (id) {
                    case R.id.menu_timeline:
                        fragmentTransaction = fragmentManager.beginTransaction();
                        TimeLineController timeLineController = new TimeLineController();
                        fragmentTransaction.replace(R.id.container, timeLineController).addToBackStack("TimeLine");
                        fragmentTransaction.commit();
                        break;
                    case R.id.menu_my_degustation:
                        fragmentTransaction = fragmentManager.beginTransaction();
                        FeedUserController feedUserController = new FeedUserController();
                        Bundle bundle = new Bundle();
                        // The loaded user's public id tells the feed screen whose entries to show;
                        // favorites receives the same key below.
                        bundle.putString("IDUSER", currentUser.getIdPublic());
                        feedUserController.setArguments(bundle);
                        fragmentTransaction.replace(R.id.container, feedUserController).addToBackStack("MyDegustation");
                        fragmentTransaction.commit();
                        break;
                    case R.id.menu_favorites:
                        fragmentTransaction = fragmentManager.beginTransaction();
                        bundle = new Bundle();
                        bundle.putString("IDUSER", currentUser.getIdPublic());
                        FavoriteController favoriteController = new FavoriteController();
                        favoriteController.setArguments(bundle);
                        fragmentTransaction.replace(R.id.container, favoriteController).addToBackStack("Favorites");
                        fragmentTransaction.commit();
                        break;
                    case R.id.menu_search:
                        fragmentTransaction = fragmentManager.beginTransaction();
                        bundle = new Bundle();
                        // Passes the latest fix as a Parcelable, which may still be null.
                        bundle.putParcelable("LOCATION",userPosition);
                        SearchController searchController = new SearchController();
                        searchController.setArguments(bundle);
                        fragmentTransaction.replace(R.id.container, searchController).addToBackStack("Search");
                        fragmentTransaction.commit();
                        break;
                    case R.id.menu_nearby_locations:
                        if (!mapVisible && hasLocationPermission) {
                            fragmentTransaction = fragmentManager.beginTransaction();
                            MapsController mapsController = new MapsController();
                            bundle = new Bundle();
                            // This flag marks the map as being in nearby mode, unlike the
                            // toolbar's map, which gets no arguments.
                            bundle.putBoolean("LOCAISPROXIMOS", true);
                            bundle.putParcelable("LOCATION",userPosition);
                            mapsController.setArguments(bundle);
                            fragmentTransaction.replace(R.id.container, mapsController).addToBackStack("MapaProximos");
                            fragmentTransaction.commit();
                            mapVisible = true;
                        }
                        break;
                    case R.id.menu_change_password:
                        fragmentTransaction = fragmentManager.beginTransaction();
                        ChangePasswordController changePasswordController = new ChangePasswordController();
                        fragmentTransaction.replace(R.id.container, changePasswordController).addToBackStack("ChangePassword");
                        fragmentTransaction.commit();
                        break;
                    case R.id.menu_terms_use:
                        // Terms of use and feedback open outside the app through ACTION_VIEW on
                        // URLs supplied by Utils, and nothing is added to the back stack.
                        Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrlTermsOfUse()));
                        startActivity(termsIntent);
                        break;
                    case R.id.menu_feedback:
                        Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrlFeedBack()));
                        startActivity(feedbackIntent);
                        break;
                    case R.id.menu_logout:
                        // logout finishes this activity, so nothing further runs here.
                        logout();
                        break;
                    default:
                        break;
                }
                // Every id, including unknown ones, is reported as handled.
                return true;
            }
        });

        // Initializing Drawer Layout and ActionBarToggle
        View header = navigationView.getHeaderView(0);
        TextView tvUserName = (TextView) header.findViewById(R.id.tv_email_user);
        ImageView imgvUser = (ImageView) header.findViewById(R.id.profile_image);
        tvUserName.setText(currentUser.getName());

        //region UserImage
        String urlProfileImage = "http://graph.facebook.com/" + currentUser.getIdFacebook() + "/picture?type=normal";
        // The profile picture URL is built from the user's Facebook id; the placeholder shows
        // while it loads and the error drawable if the load fails.
        Glide.with(this)
                .load(urlProfileImage)
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .error(R.drawable.ic_account_circle_black_48dp)
                .fitCenter()
                .into(imgvUser);
        //endregion

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Links the toolbar's navigation icon to the drawer; the overrides only call through to
        // super.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            // Called when a drawer has settled in a completely open state.
            // The drawer is interactive at this point.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            // Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Sets the toolbar icon to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        // Without a back stack entry, back from here goes straight to the double-press exit. The
        // user may have left the app while loading, so the state may already be saved.
        TimeLineController timeLineController = new TimeLineController();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, timeLineController);
        fragmentTransaction.commitAllowingStateLoss();
    }

    //endregion
    private void recoverUser() {
        // There are three outcomes: no stored auth shows the expired-session dialog, no network
        // shows the connection dialog, and otherwise the user is fetched; neither error path
        // retries.
        final SessionManager sessionManager = SessionManager.getInstance(this);
        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(this)) {
                String auth = sessionManager.getAuthToken();
                //recover the user from the API
                ConnectionService service = Utils.createRetrofitInstance();
                // The stored auth token is sent as the request's credential.
                Call<ResponseGetUser> call = service.getUser(auth);
                // enqueue runs the call off the main thread, and Retrofit on Android delivers the
                // callbacks on the main thread, where the views can be touched.
                call.enqueue(new Callback<ResponseGetUser>() {
                    @Override
                    public void onResponse(Call<ResponseGetUser> call, Response<ResponseGetUser> response) {
                        DialogUtils.dismissProgressDialog();
                        // If the activity is closing, no drawer is built and no dialog is shown
                        // over the closing window.
                        if (HomeActivity.this.isFinishing()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            // The user is kept both in the field the drawer reads and in the
                            // session manager, and only then is the drawer built.
                            currentUser = response.body().getUser();
                            sessionManager.setCurrentUser(currentUser);
                            initNavigationDrawer();
                        } else {
                            try {
                                // For a non-2xx response the status code and the raw error body
                                // text go to the dialog; if reading the body throws, the error is
                                // only printed.
                                DialogUtils.showErrorDialog(HomeActivity.this, response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseGetUser> call, Throwable t) {
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (HomeActivity.this.isFinishing()) {
                            return;
                        }
                        // Network errors and unreadable responses both end here with one generic
                        // message; the drawer stays unbuilt.
                        DialogUtils.showMessageDialog(HomeActivity.this, "Erro", "Ocorreu um erro ao recuperar os dados do usuário");
                    }
                });
            } else {
                DialogUtils.showConnectionErrorDialog(this);
            }
        } else {
            DialogUtils.showExpiredSessionDialog(this);
        }
    }

    /**
     * Signs out of the Facebook login, clears the stored session, then opens the login screen and
     * finishes this activity so back cannot return to it.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
        SessionManager sessionManager = SessionManager.getInstance(this);
        sessionManager.clearSession();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
