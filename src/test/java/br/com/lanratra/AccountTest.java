/*
 * Drives the login, registration, password and Home flows under Robolectric against the local
 * backend that AppTest starts for each test, so every test begins with no session, no Facebook
 * token and only the backend's seeded accounts. Tests act through views, drawer menu items and
 * started intents, then run the main looper until server replies land before asserting on the
 * session, the next started activity, dialogs or toasts. A password change or registration is
 * confirmed by logging in again through a new Retrofit client, which asks the server directly
 * rather than the app's state.
 */
package br.com.lanratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;

import br.com.lanratra.Controller.ChangePasswordController;
import br.com.lanratra.Controller.TimeLineController;
import br.com.lanratra.Model.Auth;
import br.com.lanratra.Utils.Utils;

import com.facebook.AccessToken;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Part of the fake Facebook profile and, joined to the e-mail, of the password the backend is
     * expected to hold for that account.
     */
    private static final String FACEBOOK_ID = "4242";

    @Test
    public void savedSessionSkipsTheFormOnlyWhileUnexpired() {
        SessionManager sessionManager = SessionManager.getInstance(app);
        sessionManager.setAuthToken("bearer x");
        // A positive expiry makes the stored token count as live, so Login finishes at once and
        // starts Home without showing its form.
        sessionManager.setExpireIn(3600);
        LoginActivity login = launchLogin();
        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The same SessionManager singleton is reused and only the expiry changes; a negative
        // value makes the second Login keep its form open and start nothing.
        sessionManager.setExpireIn(-1);
        login = launchLogin();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private AccessToken facebookAccount(String email) throws Exception {
        JSONObject profile = new JSONObject().put("id", FACEBOOK_ID).put("name", "Carla Dias").put("email", email)
                .put("birthday", "05/04/1992").put("gender", "female")
                .put("location", new JSONObject().put("name", "Recife, Pernambuco"));
        // The token carries the profile fields and stays valid for one minute after it is created.
        return new AccessToken(profile, Arrays.asList("email", "public_profile"), new Date(System.currentTimeMillis() + 60000));
    }

    @Test
    public void facebookLoginRegistersTheNewUserAndLogsIn() throws Exception {
        LoginActivity login = launchLogin();
        // Set after the launch, so Login has no account at start and the button click is what
        // begins the login.
        AccessToken.setCurrentAccessToken(facebookAccount("carla@example.com"));
        login.findViewById(R.id.btn_facebook).performClick();
        // Registration and token requests answer on background threads and reach the screen only
        // through the main looper, which waitFor keeps running.
        waitFor("the Facebook login", login::isFinishing);

        assertTrue(SessionManager.getInstance(app).hasAuth());
        assertEquals("Carla Dias", SessionManager.getInstance(app).getCurrentUser().getName());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The account was stored with e-mail + Facebook id as its password.
        assertTrue(Utils.createRetrofitInstance().getToken("password", "carla@example.com", "carla@example.com" + FACEBOOK_ID).execute().isSuccessful());
    }

    @Test
    public void facebookLoginOfARegisteredUserStillLogsIn() throws Exception {
        AccessToken.setCurrentAccessToken(facebookAccount("carla@example.com"));
        LoginActivity first = launchLogin();
        waitFor("the first login", first::isFinishing);
        // Only the local session and user are cleared; the server account and the current Facebook
        // token remain for the next launch.
        SessionManager.getInstance(app).clearSession();
        SessionManager.getInstance(app).setCurrentUser(null);

        // Signed in already: the profile goes straight to register, which is refused, then login.
        LoginActivity again = launchLogin();
        // No click here: with a token already set, the new Login proceeds on its own once the
        // splash has passed.
        waitFor("the second login", again::isFinishing);
        assertTrue(SessionManager.getInstance(app).hasAuth());
        // This path stores a token but leaves the current user unset, which the assertion pins.
        assertNull(SessionManager.getInstance(app).getCurrentUser());
    }

    @Test
    public void facebookButtonWithoutAnAccountRegistersNothing() {
        LoginActivity login = launchLogin();
        login.findViewById(R.id.btn_facebook).performClick();
        // settle instead of waitFor, because the expected outcome is that nothing happens; it
        // still gives any stray request time to land.
        settle();

        assertFalse(login.isFinishing());
        assertFalse(SessionManager.getInstance(app).hasAuth());
    }

    @Test
    public void forgotPasswordSendsANewPasswordAndLoginSaysSo() {
        LoginActivity login = launchLogin();
        login.findViewById(R.id.forgot_password).performClick();
        // The screen is started for a result, so the same intent builds the recovery activity here
        // and later carries its result back.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        type(forgot, R.id.tv_email, "ana@example.com");
        forgot.findViewById(R.id.btn_send).performClick();
        waitFor("the recovery", forgot::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

        // Only the Login side of the exchange is simulated: RESULT_OK arriving makes it show the
        // new-password dialog.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(dialogMessage().startsWith("Enviamos uma nova senha"));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyFieldAndShowsTheServersAnswer() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.btn_send).performClick();
        // The empty field is refused locally with an error on the field, before any request is
        // made.
        assertEquals("Campo obrigatório", ((EditText) forgot.findViewById(R.id.tv_email)).getError().toString());

        type(forgot, R.id.tv_email, "ninguem@example.com");
        forgot.findViewById(R.id.btn_send).performClick();
        waitFor("the server's answer", () -> "E-mail não encontrado".equals(dialogMessage()));
        // An unknown e-mail brings the server's message in a dialog and keeps the screen open for
        // another try.
        assertFalse(forgot.isFinishing());
    }

    /**
     * Fills and submits the registration form without waiting, so callers choose between waiting
     * for the server and checking local validation at once.
     */
    private RegisterUserActivity fillRegister(String email, int age, String password, String confirm) {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        type(register, R.id.tv_name, "Davi Rocha");
        register.findViewById(R.id.tv_birthday).performClick();
        // The birthday field opens a DatePickerDialog instead of taking typed text.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Born the given years ago tomorrow: one day short of that age.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -age);
        // Example: with age 18 the chosen date is 18 years ago plus one day, making the user 17
        // and triggering the age dialog; with age 30 the user is 29 and passes.
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback so the birthday is filled before the remaining fields are
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(register, R.id.tv_city, "Natal");
        type(register, R.id.tv_uf, "RN");
        type(register, R.id.tv_email, email);
        type(register, R.id.tv_password, password);
        type(register, R.id.tv_confirm_password, confirm);
        register.findViewById(R.id.btn_register).performClick();
        return register;
    }

    @Test
    public void registerStoresTheUserAndLogsIn() throws Exception {
        RegisterUserActivity register = fillRegister("davi@example.com", 30, "senha123", "senha123");
        waitFor("register and login", register::isFinishing);

        assertTrue(SessionManager.getInstance(app).hasAuth());
        assertEquals("Davi Rocha", SessionManager.getInstance(app).getCurrentUser().getName());
        assertEquals(HomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusesATakenEmail() {
        RegisterUserActivity register = fillRegister("ana@example.com", 30, "senha123", "senha123");
        // The e-mail belongs to a seeded account, so the server refuses it and its message shows
        // in a dialog.
        waitFor("the refusal", () -> "E-mail já cadastrado. Informe novo usuário.".equals(dialogMessage()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerChecksItsFieldsBeforeSending() {
        RegisterUserActivity young = fillRegister("eva@example.com", 18, "senha123", "senha123");
        assertEquals("Você deve ter 18 anos ou mais para utilizar esse aplicativo.", dialogMessage());

        // One click reports all three local errors: an e-mail with nothing after the @, a
        // three-character password and a confirmation that differs.
        RegisterUserActivity bad = fillRegister("eva@", 30, "123", "1234");
        assertEquals("Email inválido", ((EditText) bad.findViewById(R.id.tv_email)).getError().toString());
        assertEquals("A senha deve conter no mínimo 6 dígitos", ((EditText) bad.findViewById(R.id.tv_password)).getError().toString());
        assertEquals("A senha e a confirmação devem ser iguais", ShadowToast.getTextOfLatestToast());

        // After the requests would have had time, neither screen has finished and no user was
        // stored, so neither attempt logged anyone in.
        settle();
        assertFalse(young.isFinishing() || bad.isFinishing());
        assertTrue(SessionManager.getInstance(app).getCurrentUser() == null);
    }

    @Test
    public void registerLinksOpenTheBrowser() {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        register.findViewById(R.id.terms_of_use).performClick();
        assertEquals(Utils.getUrlTermsOfUse(), shadowOf(register).getNextStartedActivity().getDataString());
        register.findViewById(R.id.register_establishment).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Utils.getUrlRegisterStablishment(), intent.getDataString());
    }

    /**
     * Opens the change-password screen from the drawer, fills its three fields and sends; the
     * returned view lets callers read field errors.
     */
    private View changePassword(HomeActivity home, String current, String password, String confirm) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_change_password, 0);
        waitFor("the change password screen", () -> current(home) instanceof ChangePasswordController);
        View view = current(home).getView();
        type(view, R.id.tv_password, current);
        type(view, R.id.tv_new_password, password);
        type(view, R.id.tv_confirm_password, confirm);
        view.findViewById(R.id.btn_send).performClick();
        return view;
    }

    @Test
    public void changePasswordChangesItWhenTheCurrentOneIsRight() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        changePassword(home, "segredo1", "novasenha", "novasenha");
        waitFor("the change", () -> "Senha alterada com sucesso".equals(dialogMessage()));

        // The new password is checked against the server itself, not the app's session.
        assertTrue(Utils.createRetrofitInstance().getToken("password", "ana@example.com", "novasenha").execute().isSuccessful());
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOneAndBadFields() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        changePassword(home, "errada", "novasenha", "novasenha");
        waitFor("the refusal", () -> "Senha atual incorreta".equals(dialogMessage()));

        // Bad fields are caught on the device: a short new password and a mismatched confirmation.
        View view = changePassword(home, "segredo1", "123", "321");
        assertEquals("A senha deve conter no mínimo 6 dígitos", ((EditText) view.findViewById(R.id.tv_new_password)).getError().toString());
        assertEquals("A senha e a confirmação devem ser iguais", ShadowToast.getTextOfLatestToast());
        settle();
        // The original password still logs in, so neither the wrong-current attempt nor the
        // invalid one changed it.
        Auth auth = Utils.createRetrofitInstance().getToken("password", "ana@example.com", "segredo1").execute().body();
        assertNotNull(auth);
    }

    @Test
    public void drawerLinksLogoutAndLogo() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        NavigationView drawer = home.findViewById(R.id.navigation_view);

        drawer.getMenu().performIdentifierAction(R.id.menu_terms_use, 0);
        // Drawer links open the browser with ACTION_VIEW intents carrying the Utils URLs.
        assertEquals(Utils.getUrlTermsOfUse(), shadowOf(home).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.menu_feedback, 0);
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(Utils.getUrlFeedBack(), feedback.getDataString());

        drawer.getMenu().performIdentifierAction(R.id.menu_change_password, 0);
        waitFor("another screen", () -> current(home) instanceof ChangePasswordController);
        // The logo takes Home back to the timeline from another screen.
        home.findViewById(R.id.logo_lanratra).performClick();
        waitFor("the timeline", () -> current(home) instanceof TimeLineController);

        drawer.getMenu().performIdentifierAction(R.id.menu_logout, 0);
        // Logout finishes Home, clears the auth token and starts Login.
        assertTrue(home.isFinishing());
        assertFalse(SessionManager.getInstance(app).hasAuth());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOutlivesLeavingTheAppWhileTheUserLoadsAndStopsLocationWhenClosed() throws Exception {
        signIn("ana@example.com", "segredo1");
        ActivityController<HomeActivity> controller;
        synchronized (server) {
            // Home is built, paused and stopped while the test holds the server's monitor; the
            // user is awaited only after the block releases it, with Home already stopped.
            controller = Robolectric.buildActivity(HomeActivity.class).setup();
            controller.pause().stop();
        }
        waitFor("the user", () -> SessionManager.getInstance(app).getCurrentUser() != null);
        settle();
        // Returning to the foreground after the user loaded in the background still brings up the
        // timeline.
        controller.start().resume();
        waitFor("the timeline", () -> timeline(controller.get()) != null);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location updates are requested while Home runs, and their listener is removed on
        // destroy.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Closed with Back twice while the user loads.
        synchronized (server) {
            ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class).setup();
            // Two presses close Home before the user request is answered; the final settle lets
            // that late reply land on the destroyed activity.
            closed.get().onBackPressed();
            closed.get().onBackPressed();
            closed.pause().stop().destroy();
        }
        settle();
    }

    @Test
    public void mapFromTheMenuBeforeTheUserLoadsThenTheTimeline() throws Exception {
        signIn("ana@example.com", "segredo1");
        HomeActivity home;
        synchronized (server) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // clickMenuItem returns true when the item was handled, here before the user has
            // loaded.
            assertTrue(shadowOf(home).clickMenuItem(R.id.menu_map));
        }
        waitFor("the timeline", () -> timeline(home) != null);
    }

    @Test
    public void backTwiceExits() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        home.onBackPressed();
        assertEquals("Pressione novamente para sair", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // Advancing 2.1 s of looper time lets the first press lapse, so the next press only shows
        // the toast again and the third, coming right after, exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void expiredSessionShowsItsDialogAndLeadsToLogin() {
        SessionManager sessionManager = SessionManager.getInstance(app);
        sessionManager.setAuthToken("bearer x");
        sessionManager.setExpireIn(-1);
        // With a negative expiry the dialog appears during setup, before any request.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Sua sessão expirou. Faça o login novamente.", dialogMessage());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posts, which clears the token and starts Login from the
        // application context, hence shadowOf(app).
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sessionManager.getAuthToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
