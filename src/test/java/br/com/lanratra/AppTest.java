/*
 * Base class for the Robolectric tests: before each test it starts a new backend, points the app's
 * clients at it through system properties and empties the shared session, Facebook token and share
 * records; after each test it stops the backend and drains the main looper. Server replies arrive
 * on background threads and are posted to the main looper, which Robolectric runs only when told,
 * so the wait helpers advance it in short slices while sleeping briefly in real time. The other
 * helpers log in, open Home, type into fields and find the current fragment, dialogs and views.
 */
package br.com.lanratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lanratra.Controller.TimeLineController;
import br.com.lanratra.Model.Auth;
import br.com.lanratra.Utils.Utils;

import backend.BackendServer;

import com.facebook.AccessToken;
import com.facebook.share.ShareApi;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric against a fresh backend replacement (stubs/server) on 127.0.0.1,
 * and helps the tests wait for its replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        // The name matches Utils.API_URL_PROPERTY; it must be set before any client is built,
        // since createRetrofitInstance reads it on each call.
        System.setProperty("lanratra.api.url", server.getBaseUrl());
        System.setProperty("lanratra.upload.url", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        SessionManager sessionManager = SessionManager.getInstance(app);
        // SessionManager is a singleton that outlives a test, so it is bound to this test's
        // application and emptied.
        sessionManager.setContext(app);
        sessionManager.clearSession();
        sessionManager.setCurrentUser(null);
        AccessToken.setCurrentAccessToken(null);
        ShareApi.SHARED.clear();
        // Location permission is granted by default; tests that need a denial revoke it
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopBackend() {
        server.stop();
        // Replies still in flight land now, and not on the next test's looper.
        settle();
    }

    /** Runs the main looper, a little time at a time, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each round advances the looper clock by 10 ms, checks the condition, then sleeps 5 ms so
        // the HTTP threads can progress, for at most 15 s of real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The latest dialog's text is added so the failure shows what the screen was displaying
        // when time ran out.
        fail("timed out waiting for " + what + "; dialog: " + dialogMessage());
    }

    /** Lets the requests in flight land and the screen settle. */
    protected static void settle() {
        // Thirty rounds of 10 ms looper time and 10 ms sleep: about 300 ms on each clock, with no
        // condition to end early.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher activity after its 1 s splash. */
    protected LoginActivity launchLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Advances only the looper clock, so the splash's delayed step runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return activity;
    }

    /** Builds the activity that the given one started, checking its class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The cast matches the class name asserted above.
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the server, storing the session as the login screen does. */
    protected void signIn(String email, String password) throws Exception {
        Auth auth = Utils.createRetrofitInstance().getToken("password", email, password).execute().body();
        SessionManager sessionManager = SessionManager.getInstance(app);
        // Stored as token type, a space and the access token, the same form the tests set by hand,
        // such as "bearer x".
        sessionManager.setAuthToken(auth.getToken_type() + " " + auth.getAccess_token());
        sessionManager.setExpireIn(auth.getExpires_in());
    }

    /** Logs in and opens Home, waiting until the user and the timeline show. */
    protected HomeActivity home(String email, String password) throws Exception {
        signIn(email, password);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The adapter is awaited too, since the list can exist before its data is set.
        waitFor("the timeline", () -> timeline(home) != null && timeline(home).getAdapter() != null);
        return home;
    }

    /** The list of the timeline when it is the current screen. */
    protected static RecyclerView timeline(HomeActivity home) {
        return current(home) instanceof TimeLineController ? (RecyclerView) current(home).getView().findViewById(R.id.my_recycler_view) : null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static Fragment current(AppCompatActivity activity) {
        // Screens are fragments placed in the container view; null when none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the screen's pending opening now, so that its first request is still unanswered. */
    protected static Fragment opening(AppCompatActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return current(activity);
    }

    /** Goes back from the current screen at once, before any reply is handled. */
    protected static void leave(AppCompatActivity activity) {
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    /** Whether a progress dialog is still showing. */
    protected static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The message of the latest dialog still showing, or null. */
    protected static String dialogMessage() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back and skips closed and progress dialogs, so a spinner
        // shown over a message does not hide it.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView message = dialogs.get(i).findViewById(android.R.id.message);
            if (dialogs.get(i).isShowing() && message != null && !(dialogs.get(i) instanceof ProgressDialog)) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** The first view under root whose text is the given one. */
    protected static TextView findByText(View root, String text) {
        // Depth-first, checking a view before its children, so the first match in layout order
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
