/*
 * Covers search, establishment profiles, rating, indication and the maps, logged in as a seeded
 * account against the per-test backend. Helpers open drawer entries, wait until a given fragment
 * is current and its reply has filled the view, and read RecyclerView rows after scrolling to
 * them. Some tests change seed data first through stored, which edits the server's own list by
 * reflection so later responses carry the change, or push a profile straight onto the back stack
 * with show. Positions reach the app through the shadow LocationManager, and permission answers
 * are delivered by calling onRequestPermissionsResult directly.
 */
package br.com.lanratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.lanratra.Adapter.SearchAdapter;
import br.com.lanratra.Controller.EstablishmentController;
import br.com.lanratra.Controller.MapsController;
import br.com.lanratra.Controller.RatingController;
import br.com.lanratra.Controller.SearchController;
import br.com.lanratra.Controller.SearchResultController;
import br.com.lanratra.Controller.TimeLineController;
import br.com.lanratra.Model.PostSearchEstablishment;
import br.com.lanratra.Utils.Utils;

import backend.BackendServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class EstablishmentTest extends AppTest {

    /**
     * Used both as the simulated position and as the value later compared with exact equality, so
     * it must reach the screen arguments and the camera unchanged.
     */
    private static final LatLng CURITIBA = new LatLng(-25.43, -49.27);

    /**
     * Triggers the drawer item as if tapped, without opening the drawer.
     */
    private static void open(HomeActivity home, int menuItem) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(menuItem, 0);
    }

    /**
     * Logs in and opens Home, then feeds one location fix so screens that need the user's position
     * have it.
     */
    private HomeActivity homeIn(LatLng position) throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        // Both timestamps are set to now, so the fix is as fresh as it can be.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the location listener run before the test moves on.
        settle();
        return home;
    }

    private static View search(HomeActivity home) {
        open(home, R.id.menu_search);
        return loaded(home);
    }

    private static View loaded(HomeActivity home) {
        // The view is read only once the search fragment is current and created; the products
        // group fills only after its reply arrives.
        waitFor("the search screen", () -> current(home) instanceof SearchController && current(home).getView() != null);
        View view = current(home).getView();
        waitFor("the products", () -> ((ViewGroup) view.findViewById(R.id.flow_products)).getChildCount() > 0);
        return view;
    }

    private static AppCompatCheckBox box(View search, int flow, int index) {
        return (AppCompatCheckBox) ((ViewGroup) search.findViewById(flow)).getChildAt(index);
    }

    private static RecyclerView results(HomeActivity home) {
        // Waits for the results screen and for its list to get an adapter, which happens only once
        // the results are set.
        waitFor("the results", () -> current(home) instanceof SearchResultController
                && ((RecyclerView) current(home).getView().findViewById(R.id.my_recycler_view)).getAdapter() != null);
        return current(home).getView().findViewById(R.id.my_recycler_view);
    }

    private static String name(RecyclerView list, int position) {
        // A row has a view holder only after layout, so the list scrolls to it and the looper runs
        // until the holder exists.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.establishment_name)).getText().toString();
    }

    @Test
    public void searchLoadsTheFiltersAndSearchesByKeyword() throws Exception {
        HomeActivity home = homeIn(CURITIBA);
        View search = search(home);
        assertEquals("Wi-Fi", box(search, R.id.flow_services, 0).getText().toString());
        assertEquals("Bar", box(search, R.id.flow_types, 0).getText().toString());
        assertEquals("IPA", box(search, R.id.flow_products, 0).getText().toString());
        assertEquals(ContextCompat.getColorStateList(app, R.color.orange), box(search, R.id.flow_services, 0).getSupportButtonTintList());
        assertEquals(ContextCompat.getColorStateList(app, R.color.brown), box(search, R.id.flow_products, 0).getSupportButtonTintList());

        type(search, R.id.edit_key_word, "lúpulo");
        search.findViewById(R.id.search_key_word).performClick();
        RecyclerView results = results(home);
        // One establishment matches the accented keyword, and the results screen receives the
        // simulated position under LOCATION.
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Bar do Lúpulo", name(results, 0));
        assertEquals(CURITIBA, current(home).getArguments().getParcelable("LOCATION"));
    }

    @Test
    public void filterSearchSendsTheCheckedBoxesOfTheThreeGroups() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View search = search(home);
        // Checking index 1 of types, 2 of services and 0 of products reaches the request as ids 2,
        // 3 and 1, and the name comes through as an empty string rather than null.
        box(search, R.id.flow_types, 1).performClick();
        box(search, R.id.flow_services, 2).performClick();
        box(search, R.id.flow_products, 0).performClick();
        search.findViewById(R.id.search_filter).performClick();

        RecyclerView results = results(home);
        // The request built from the boxes is read back from the arguments handed to the results
        // screen under PSE.
        PostSearchEstablishment sent = (PostSearchEstablishment) current(home).getArguments().getSerializable("PSE");
        assertEquals(Arrays.asList(2L), sent.getTypes());
        assertEquals(Arrays.asList(3L), sent.getServices());
        assertEquals(Arrays.asList(1L), sent.getProducts());
        assertEquals("", sent.getName());
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Bar do Lúpulo", name(results, 0));
    }

    @Test
    public void emptyKeywordAndNoFilterOnlyShowTheirToasts() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View search = search(home);
        search.findViewById(R.id.search_key_word).performClick();
        // Both empty cases are refused locally with a toast and no change of screen.
        assertEquals("Digite alguma palavra para ser pesquisada", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.search_filter).performClick();
        assertEquals("Escolha ao menos um filtro para efetuar a busca", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(current(home) instanceof SearchController);
    }

    @Test
    public void nearestOrderSendsThePositionAndTheOtherClearsIt() throws Exception {
        HomeActivity home = homeIn(CURITIBA);
        View search = search(home);
        // A one-letter keyword matches several establishments, listed by name first.
        type(search, R.id.edit_key_word, "r");
        search.findViewById(R.id.search_key_word).performClick();
        RecyclerView results = results(home);
        assertEquals("Bar do Lúpulo", name(results, 0));

        Spinner order = current(home).getView().findViewById(R.id.spinner_type_search);
        // Index 1 of the order spinner sends the position and puts the nearest first; the waits
        // also check the adapter because the list is filled again.
        order.setSelection(1);
        waitFor("the nearest first", () -> results.getAdapter() != null && "Empório Curitiba".equals(name(results, 0)));
        order.setSelection(0);
        waitFor("the names in order", () -> "Bar do Lúpulo".equals(name(results, 0)));
    }

    @Test
    public void searchWithoutResultsSaysSoAndARowOpensTheEstablishment() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View search = search(home);
        type(search, R.id.edit_key_word, "inexistente");
        search.findViewById(R.id.search_key_word).performClick();
        waitFor("the message", () -> "Sua pesquisa não retornou dados.".equals(dialogMessage()));

        // Back from the results to the search screen, whose view and filters load again before it
        // can be used.
        home.getSupportFragmentManager().popBackStack();
        search = loaded(home);
        type(search, R.id.edit_key_word, "Serra");
        search.findViewById(R.id.search_key_word).performClick();
        RecyclerView results = results(home);
        // Scrolls the first row into layout so its holder exists for the click.
        name(results, 0);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the establishment", () -> current(home) instanceof EstablishmentController);
        // The row passes the establishment's public id under IDESTABLISHMENT.
        assertEquals("e-103", current(home).getArguments().getString("IDESTABLISHMENT"));
    }

    /** The establishment as the server keeps it, to give it data that the seed lacks. */
    @SuppressWarnings("unchecked")
    private JsonObject stored(String idPublic) throws Exception {
        // emporiums is a private list inside BackendServer; the object returned is the live entry,
        // so changes made to it show in later responses.
        Field emporiums = BackendServer.class.getDeclaredField("emporiums");
        emporiums.setAccessible(true);
        for (JsonObject emporium : (List<JsonObject>) emporiums.get(server)) {
            if (emporium.get("IdPublic").getAsString().equals(idPublic)) {
                return emporium;
            }
        }
        // An unknown id fails the test with the id as its message.
        throw new AssertionError(idPublic);
    }

    private static EstablishmentController show(HomeActivity home, String idPublic) {
        EstablishmentController controller = new EstablishmentController();
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("IDESTABLISHMENT", idPublic);
        controller.setArguments(bundle);
        // The profile is pushed on the back stack so leave can pop it; commit runs later, so
        // callers wait or call opening.
        home.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container, controller).commit();
        return controller;
    }

    private View profile(HomeActivity home, String idPublic) {
        EstablishmentController controller = show(home, idPublic);
        // The profile counts as loaded once this controller is current and the name field has
        // text.
        waitFor("the profile", () -> current(home) == controller && controller.getView() != null
                && ((TextView) controller.getView().findViewById(R.id.establishment_name)).length() > 0);
        return controller.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheEstablishmentsData() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View view = profile(home, "e-101");
        assertEquals("Bar do Lúpulo", text(view, R.id.establishment_name));
        assertEquals("(11)55551234", text(view, R.id.establishment_phone));
        assertEquals("Bar, Cervejaria", text(view, R.id.establishment_type));
        assertEquals("Chopes artesanais e petiscos.", text(view, R.id.establishment_description));
        assertEquals("Rua Augusta, 100 - São Paulo", text(view, R.id.establishment_address));
        // Each opening day is one line ending in a newline, the last one included.
        assertEquals("Seg: 18:00 - 23:00\nSex: 17:00 - 02:00\n", text(view, R.id.establishment_operations));
        assertEquals(4f, ((RatingBar) view.findViewById(R.id.rating_bar)).getRating(), 0.01f);
        assertEquals("INDICAR", text(view, R.id.btn_indication));

        LinearLayout services = view.findViewById(R.id.container_services);
        // Services are laid out in two rows, the first holding two and the second one.
        assertEquals(2, services.getChildCount());
        assertEquals(2, ((ViewGroup) services.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) services.getChildAt(1)).getChildCount());
        assertEquals("Cerveja: Lúpulo IPA | Cervejaria: Cervejaria Paulista | Estilo: IPA | %ABV: 6.5 | IBU: 60",
                ((TextView) ((ViewGroup) ((ViewGroup) view.findViewById(R.id.container_products)).getChildAt(0)).getChildAt(0)).getText().toString());
        // Only the networks with data show; the others are GONE.
        assertEquals(View.VISIBLE, view.findViewById(R.id.snfacebook).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sntwitter).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.snyoutube).getVisibility());
        assertEquals("www.bardolupulo.example", text(view, R.id.child_site));
        assertEquals("contato@bardolupulo.example", text(view, R.id.child_email));
    }

    @Test
    public void profileLinksPhoneAndSlideshow() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View view = profile(home, "e-101");
        view.findViewById(R.id.establishment_phone).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01155551234", dial.getDataString());
        view.findViewById(R.id.snfacebook).performClick();
        assertEquals("http://facebook.com/bardolupulo", shadowOf(home).getNextStartedActivity().getDataString());
        view.findViewById(R.id.sninstagram).performClick();
        assertEquals("https://instagram.com/bardolupulo", shadowOf(home).getNextStartedActivity().getDataString());
        view.findViewById(R.id.child_site).performClick();
        assertEquals("http://www.bardolupulo.example", shadowOf(home).getNextStartedActivity().getDataString());
        view.findViewById(R.id.child_email).performClick();
        // The e-mail intent puts an empty subject and body before the recipient.
        assertEquals("mailto:?subject=&body=&to=contato@bardolupulo.example", shadowOf(home).getNextStartedActivity().getDataString());
        view.findViewById(R.id.establishment_address).performClick();
        // The map link carries the establishment's coordinates and its name percent-encoded as
        // UTF-8.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("q=-23.5505,-46.6333(Bar%20do%20L%C3%BApulo)"));

        // currentImageIndex is private, so it is read by reflection after each slideshow click.
        Field index = EstablishmentController.class.getDeclaredField("currentImageIndex");
        index.setAccessible(true);
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            view.findViewById(R.id.btn_slide_show).performClick();
            seen[i] = index.getInt(current(home));
        }
        // Starting at 0, four clicks give 1, 2, 0, 1: the index wraps after the third image.
        assertEquals("[1, 2, 0, 1]", Arrays.toString(seen));
    }

    @Test
    public void profileButtonsWaitForTheDataAndImagesMayBeMissing() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        show(home, "e-404");
        // opening returns the profile at once, before the refused request is answered, so its
        // buttons can be pressed with no data loaded.
        View missing = opening(home).getView();
        waitFor("the refusal", () -> "Estabelecimento não encontrado".equals(dialogMessage()));
        missing.findViewById(R.id.btn_slide_show).performClick();
        missing.findViewById(R.id.btn_indication).performClick();
        // Pressing both buttons without data must not throw; settle lets any work they post run.
        settle();

        // An empty Images array, added to the stored entry before the profile loads, leaves the
        // slideshow nothing to show.
        stored("e-103").add("Images", new JsonArray());
        View view = profile(home, "e-103");
        view.findViewById(R.id.btn_slide_show).performClick();
        assertNull(((ImageView) view.findViewById(R.id.establishment_image)).getDrawable());
    }

    @Test
    public void leavingEstablishmentScreensWhileTheyLoadIsSafe() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        show(home, "e-101");
        // Left right after opening, so the profile's reply arrives after the fragment is gone.
        opening(home);
        leave(home);
        settle();

        View search = search(home);
        type(search, R.id.edit_key_word, "inexistente");
        synchronized (server) {
            search.findViewById(R.id.search_key_word).performClick();
            // The results screen is left while its progress dialog still shows, inside the block
            // that holds the server's monitor.
            waitFor("the search", () -> current(home) instanceof SearchResultController && progressShowing());
            leave(home);
        }
        settle();

        // The bar reacts to touch events rather than clicks, hence touch.
        touch(profile(home, "e-101").findViewById(R.id.rating_bar));
        waitFor("the rating screen", () -> current(home) instanceof RatingController && current(home).getView() != null);
        settle();
        View rating = current(home).getView();
        for (int id : new int[]{R.id.attendance, R.id.environment, R.id.menu, R.id.beer}) {
            ((RatingBar) rating.findViewById(id)).setRating(5);
        }
        rating.findViewById(R.id.btn_send).performClick();
        // The rating is sent and the screen left at once; no dialog may remain once its reply has
        // landed.
        leave(home);
        settle();
        assertNull(dialogMessage());

        // Left while the filters load one after another: their progress dialog still closes.
        open(home, R.id.menu_search);
        // Waits only for the services group, so the later filter requests are still pending when
        // the screen is replaced.
        waitFor("the services", () -> current(home) instanceof SearchController && current(home).getView() != null
                && ((ViewGroup) current(home).getView().findViewById(R.id.flow_services)).getChildCount() > 0);
        // An empty screen in its place, as the timeline that Back shows would open a dialog.
        synchronized (server) {
            // commitNow swaps the fragment synchronously, inside the monitor block.
            home.getSupportFragmentManager().beginTransaction().replace(R.id.container, new android.support.v4.app.Fragment()).commitNow();
        }
        settle();
        assertFalse(progressShowing());
    }

    @Test
    public void indicationTogglesAfterTheServerAccepts() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View view = profile(home, "e-102");
        view.findViewById(R.id.btn_indication).performClick();
        // The label changes only after the server accepts, and the server's own record is then
        // read with a new client.
        waitFor("INDICADO", () -> "INDICADO".equals(text(view, R.id.btn_indication)));
        String auth = SessionManager.getInstance(app).getAuthToken();
        assertTrue(Utils.createRetrofitInstance().getEmporium(auth, "e-102").execute().body().getEmporium().isIndicated());

        view.findViewById(R.id.btn_indication).performClick();
        waitFor("INDICAR", () -> "INDICAR".equals(text(view, R.id.btn_indication)));
        assertFalse(Utils.createRetrofitInstance().getEmporium(auth, "e-102").execute().body().getEmporium().isIndicated());
    }

    private static void touch(View view) {
        // A down and an up at the same point with zero times make a tap on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void ratingSendsTheFourCriteriaAndTheProfileShowsTheNewAverage() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View view = profile(home, "e-101");
        touch(view.findViewById(R.id.rating_bar));
        waitFor("the rating screen", () -> current(home) instanceof RatingController && current(home).getView() != null);
        View rating = current(home).getView();
        assertEquals("Bar do Lúpulo", text(rating, R.id.establishment_name));
        settle();

        ((RatingBar) rating.findViewById(R.id.attendance)).setRating(2);
        ((RatingBar) rating.findViewById(R.id.environment)).setRating(2);
        ((RatingBar) rating.findViewById(R.id.menu)).setRating(2);
        rating.findViewById(R.id.btn_send).performClick();
        // Three of four criteria are refused locally with a dialog, and nothing is sent.
        assertEquals("É necessário avaliar os 4 critérios para concluir.", dialogMessage());

        ((RatingBar) rating.findViewById(R.id.beer)).setRating(2);
        type(rating, R.id.opnion, "Bom");
        rating.findViewById(R.id.btn_send).performClick();
        // After sending, the screen goes back to the profile, whose bar moves from the 4 shown
        // before to 3.
        waitFor("the profile again", () -> current(home) instanceof EstablishmentController && current(home).getView() != null
                && ((RatingBar) current(home).getView().findViewById(R.id.rating_bar)).getRating() == 3f);
        assertEquals("Sua avaliação foi registrada com sucesso", dialogMessage());

        // Rated already: touching the bar no longer opens the rating screen.
        touch(current(home).getView().findViewById(R.id.rating_bar));
        settle();
        assertTrue(current(home) instanceof EstablishmentController);
    }

    private static GoogleMap map(HomeActivity home) {
        // getMapAsync hands over the map through a callback on the looper, so it is kept in an
        // AtomicReference and awaited.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapsController) current(home)).getMapAsync(map::set);
        waitFor("the map", () -> map.get() != null);
        return map.get();
    }

    @Test
    public void mapShowsEveryEstablishmentAndItsInfoWindowOpensIt() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        shadowOf(home).clickMenuItem(R.id.menu_map);
        // The map view holds one child per marker shown, so three children means every
        // establishment got one.
        waitFor("the markers", () -> current(home) instanceof MapsController && ((ViewGroup) current(home).getView()).getChildCount() == 3);
        ViewGroup map = (ViewGroup) current(home).getView();
        // Fitted to the three markers, the one with decimal commas among them.
        assertEquals(-26.46, map(home).getCameraPosition().target.latitude, 0.01);

        // Clicking a marker child opens its info window, which is then found by its texts.
        map.getChildAt(1).performClick();
        TextView name = findByText(map, "Empório Curitiba");
        assertNotNull(name);
        assertNotNull(findByText(map, "Rua XV de Novembro, 50 - Curitiba"));
        assertNotNull(findByText(map, "(41)33334444"));

        ((View) name.getParent()).performClick();
        // Tapping the info window opens that establishment's profile.
        waitFor("the establishment", () -> current(home) instanceof EstablishmentController);
        assertEquals("e-102", current(home).getArguments().getString("IDESTABLISHMENT"));
    }

    @Test
    public void mapLeavesOutAnEstablishmentWithABadCoordinate() throws Exception {
        // Not a number even with a decimal comma, so this establishment must be left out; the map
        // still fits the same latitude and its progress dialog closes.
        stored("e-102").addProperty("Latitude", "-25,4x");
        HomeActivity home = home("ana@example.com", "segredo1");
        shadowOf(home).clickMenuItem(R.id.menu_map);
        waitFor("the markers", () -> current(home) instanceof MapsController && ((ViewGroup) current(home).getView()).getChildCount() == 2);
        assertEquals(-26.46, map(home).getCameraPosition().target.latitude, 0.01);
        assertFalse(progressShowing());
        ((ViewGroup) current(home).getView()).getChildAt(1).performClick();
        // The remaining second marker is now another establishment.
        assertNotNull(findByText(current(home).getView(), "Cervejaria Serra"));
    }

    @Test
    public void nearbyCentresOnTheUserOnceTheLocationIsAllowed() throws Exception {
        HomeActivity home = homeIn(CURITIBA);
        // Denied only after homeIn, so Home already has a position when the nearby map asks for
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(home, R.id.menu_nearby_locations);
        waitFor("the markers", () -> current(home) instanceof MapsController && ((ViewGroup) current(home).getView()).getChildCount() == 3);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The request is only recorded, so the test grants the permission and answers it with the
        // recorded code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        GoogleMap map = map(home);
        waitFor("the camera", () -> CURITIBA.equals(map.getCameraPosition().target));
        assertFalse(progressShowing());
    }

    @Test
    public void nearbyCentresOnTheUsersPosition() throws Exception {
        HomeActivity home = homeIn(CURITIBA);
        open(home, R.id.menu_nearby_locations);
        waitFor("the markers", () -> current(home) instanceof MapsController && ((ViewGroup) current(home).getView()).getChildCount() == 3);
        GoogleMap map = map(home);
        waitFor("the camera", () -> CURITIBA.equals(map.getCameraPosition().target));
        // The nearby view zooms to 12 on the user and turns on the my-location layer.
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void withoutLocationPermissionTheMapStaysOff() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Logged in by hand so Home can be built without waiting for the user or the timeline.
        String auth = Utils.createRetrofitInstance().getToken("password", "ana@example.com", "segredo1").execute().body().getAccess_token();
        SessionManager.getInstance(app).setAuthToken("bearer " + auth);
        SessionManager.getInstance(app).setExpireIn(3600);
        HomeActivity home = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Checked right after setup, before the user request is answered.
        assertNull(SessionManager.getInstance(app).getCurrentUser());
        // The denial is delivered directly; the dialog says the map stays unavailable, and the
        // timeline still opens.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Não será possível utilizar o mapa sem a permissão.", dialogMessage());
        waitFor("the timeline", () -> timeline(home) != null);

        // With no permission the map item is not handled, and the nearby entry leaves the timeline
        // in place.
        assertFalse(shadowOf(home).clickMenuItem(R.id.menu_map));
        open(home, R.id.menu_nearby_locations);
        settle();
        assertTrue(current(home) instanceof TimeLineController);
    }
}
