/*
 * Robolectric tests of the login screen: it opens with a wired form, a correct password leads to
 * HomeActivity with the user's name in the drawer header, and a wrong one keeps the user here with
 * no session. Each test starts from launchLogin, fills the fields with type, clicks btn_login and
 * then polls with waitFor, because the outcome is not checked at once after the click.
 */
package br.com.lanratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void launcherShowsTheLoginFormAfterTheSplash() {
        LoginActivity login = launchLogin();

        assertNotNull(login.findViewById(R.id.tv_email));
        assertTrue(login.findViewById(R.id.btn_login).hasOnClickListeners());
        // The login activity is still live, so the launcher has moved past the splash and stopped
        // here.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginReachesHomeWithTheUserInTheDrawer() {
        LoginActivity login = launchLogin();
        type(login, R.id.tv_email, "ana@example.com");
        type(login, R.id.tv_password, "segredo1");
        login.findViewById(R.id.btn_login).performClick();
        // The session and the next activity are only inspected once the login activity is
        // finishing.
        waitFor("login", login::isFinishing);

        assertTrue(SessionManager.getInstance(app).hasAuth());
        final HomeActivity home = next(login, HomeActivity.class);
        final TextView header = ((NavigationView) home.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.tv_email_user);
        // The header text can fill in after HomeActivity is shown, so it is polled rather than
        // read once.
        waitFor("the user's name", () -> "Ana Souza".equals(header.getText().toString()));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() {
        LoginActivity login = launchLogin();
        type(login, R.id.tv_email, "ana@example.com");
        type(login, R.id.tv_password, "errada");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the error dialog", () -> "E-mail ou senha inválidos".equals(dialogMessage()));

        assertFalse(login.isFinishing());
        assertFalse(SessionManager.getInstance(app).hasAuth());
        // No activity was started, so a rejected login never leaves this screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
