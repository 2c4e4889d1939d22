/*
 * Provides the sign-in screen, offering email and password login plus Facebook login, and opens
 * the home screen once a session token exists. On creation it checks the network, waits one
 * second, and then either forwards an existing session or wires up the form and the Facebook
 * button. A Facebook login runs in steps: the Graph profile is fetched, the user is registered
 * with a password built from the email and Facebook id, and a token is then requested with that
 * same password. Every successful path saves the token in SessionManager and finishes this
 * activity. Form clicks are routed to login, to password recovery (which returns a result code),
 * or to registration.
 */
package br.com.lanratra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.Auth;
import br.com.lanratra.Model.User.ResponseUser;
import br.com.lanratra.Model.User.User;
import br.com.lanratra.Model.User.UserData;
import br.com.lanratra.Model.User.UserOut;
import br.com.lanratra.Model.User.UserPassword;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnLogin;
    private EditText username;
    private EditText password;
    private LoginButton btnFacebook;
    private View lostPassword;
    private View registerUser;
    /**
     * Declared here but never assigned in this activity.
     */
    ShareDialog shareDialog;
    /**
     * Created in onCreate before the Facebook button is configured, and fed every activity result
     * so the LoginButton callback can fire.
     */
    private CallbackManager callbackManager;
    /**
     * Request code for ForgotPasswordActivity, matched in onActivityResult to show the success
     * message.
     */
    private int FORGOT_CODE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics activation runs even when the device is offline, because it comes before the
        // network check.
        AppEventsLogger.activateApp(this);
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.login_view);
        this.btnFacebook = (LoginButton) findViewById(R.id.btn_facebook);

        // When offline, only the message is shown: the form listeners and the Facebook button are
        // never wired, so the screen stays inert until the activity is recreated.
        if (!Utils.isNetworkAvailable(this)) {
            DialogUtils.showMessageDialog(this, "Atenção", "É necessário conexão com a internet para continuar.");
        } else {
            DialogUtils.showProgressDialog(this, "", "Por favor, aguarde");
            // After one second the saved session is checked: if one exists the form is never
            // configured and HomeActivity opens at once; otherwise the progress dialog is
            // dismissed and both login paths are wired.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());

                    if (sessionManager.hasAuth()) {
                        goToActivity(HomeActivity.class);
                    } else {
                        DialogUtils.dismissProgressDialog();
                        configureDataObjects();
                        configureButtonLoginFacebook();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sets up the Facebook path, or starts it right away when the SDK already holds a token from
     * an earlier login.
     */
    private void configureButtonLoginFacebook() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached token skips the button entirely and goes straight to the profile fetch and
        // registration, so returning Facebook users are signed in without pressing anything.
        if (accessToken != null) {
            System.out.println("==> accessToken != null");
            getInformations(accessToken);
        } else {
            System.out.println("==> accessToken == null");

            // Requests the permissions behind the email, location and birthday fields that
            // getInformations reads.
            btnFacebook.setReadPermissions(Arrays.asList("email",
                    "public_profile",
                    "user_location",
                    "user_birthday"));

            btnFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    getInformations(loginResult.getAccessToken()); // Pega os dados
                }

                // Cancel and error only print to stdout, leaving the user on the login screen with
                // no dialog.
                @Override
                public void onCancel() {
                    System.out.println("==> CANCEL: ");

                }

                @Override
                public void onError(FacebookException error) {
                    System.out.println("==> ERROR: " + error.getMessage());
                }
            });
        }
    }

    /**
     * Fetches the Graph "me" profile asynchronously and turns it into a registration request;
     * nothing happens when the response carries an error.
     */
    private void getInformations(AccessToken accessToken) {

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                if (response.getError() == null) {

                    // optString returns an empty string for missing fields, so a profile without
                    // an email yields "" here rather than null.
                    String email = me.optString("email");
                    String id = me.optString("id");
                    String name = me.optString("name");
                    String birthday = me.optString("birthday");
                    String gender = me.optString("gender");

                    String location = "";
                    if (me.optJSONObject("location") != null){
                        location = me.optJSONObject("location").optString("name");
                    }

                    System.out.println("==> EMAIL: " + email);
                    System.out.println("==> ID: " + id);
                    System.out.println("==> Name: " + name);
                    System.out.println("==> Birthday: " + birthday);
                    System.out.println("==> Gender: " + gender);
                    System.out.println("==> Location: " + location);

                    UserData userData = new UserData();
                    userData.setIdFacebook(Long.parseLong(id));
                    userData.setName(name);
                    userData.setBirthday(birthday);

                    // The location name is split on commas: "Curitiba, Parana" gives city
                    // "Curitiba" and state "Parana" after the trim.
                    if (!location.isEmpty()){
                        userData.setCity(location.split(",")[0]);
                        userData.setState(location.split(",")[1].trim());
                    } else {
                        userData.setCity("Indisponivel");
                        userData.setState("Indisponivel");
                    }

                    userData.setEmail(email);
                    // Any gender value other than "male", including an empty one, maps to 2.
                    if (gender.equalsIgnoreCase("male")) {
                        userData.setGender(1);
                    } else {
                        userData.setGender(2);
                    }

                    UserPassword userPassword = new UserPassword();
                    userPassword.setPassword(email+id);

                    registerUser(userData, userPassword);
                }

            }
        });

        Bundle parameters = new Bundle();
        // Without an explicit fields list the Graph API returns only a default subset, so the
        // fields read above would come back empty.
        parameters.putString("fields", "id,name,email,birthday,location,gender");
        request.setParameters(parameters);
        request.executeAsync();

    }

    private void configureDataObjects() {
        this.username = (EditText) findViewById(R.id.tv_email);
        this.password = (EditText) findViewById(R.id.tv_password);
        this.btnLogin = (Button) findViewById(R.id.btn_login);
        this.btnLogin.setOnClickListener(this);
        this.lostPassword = findViewById(R.id.forgot_password);
        this.lostPassword.setOnClickListener(this);
        this.registerUser = findViewById(R.id.register_user);
        this.registerUser.setOnClickListener(this);
    }

    /**
     * Email and password login, which requests a token using the "password" grant with the typed
     * credentials.
     */
    private void login() {
        String email = this.username.getText().toString();
        String password = this.password.getText().toString();

        if (Utils.isNetworkAvailable(this)) {
            DialogUtils.showProgressDialog(this, "Aguarde", "Entrando...");
            Call<Auth> call = Utils.createRetrofitInstance().getToken("password", email, password);
            call.enqueue(new Callback<Auth>() {
                @Override
                public void onResponse(Call<Auth> call, Response<Auth> response) {
                    DialogUtils.dismissProgressDialog();
                    if (response.isSuccessful()) {
                        Auth auth = response.body();

                        // The stored header value joins type and token with a space, for example
                        // "Bearer" and "abc" give "Bearer abc".
                        String token = auth.getToken_type() + " " + auth.getAccess_token();

                        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
                        sessionManager.setAuthToken(token);
                        sessionManager.setExpireIn(auth.getExpires_in());
                        goToActivity(HomeActivity.class);
                    } else {
                        try {
                            DialogUtils.showErrorDialog(LoginActivity.this, response.code(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Auth> call, Throwable t) {
                    t.printStackTrace();
                    // The isFinishing check skips dialogs once the activity is closing, so no
                    // dialog is shown on a window that is going away.
                    if (!LoginActivity.this.isFinishing()) {
                        DialogUtils.dismissProgressDialog();
                        DialogUtils.showConnectionErrorDialog(LoginActivity.this);

                        SessionManager sessionManager = SessionManager.getInstance(LoginActivity.this);
                        // A network failure also wipes any stored session, so a stale token cannot
                        // cause the next launch to skip login.
                        sessionManager.clearSession();
                    }
                }
            });
        } else {
            DialogUtils.showConnectionErrorDialog(this);
        }
    }

    private void goToRegisterUser() {
        goToActivity(RegisterUserActivity.class);
    }

    /**
     * The progress dialog is dismissed first because the forgot-password screen is started for a
     * result, and this activity stays alive behind it.
     */
    private void goToForgotPassword() {
        DialogUtils.dismissProgressDialog();
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivityForResult(intent, this.FORGOT_CODE);
    }

    /**
     * Finishing after the start removes the login screen from the back stack, so Back from the
     * target does not return here.
     */
    private void goToActivity(Class activity) {
        DialogUtils.dismissProgressDialog();
        Intent intent = new Intent(this, activity);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This must run for every result, before the request code is checked, or the Facebook
        // login flow never completes.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // FORGOT_CODE is 0, so only a RESULT_OK from a request launched with code 0 shows this
            // message.
            if (requestCode == FORGOT_CODE) {
                DialogUtils.showMessageDialog(this, "Sucesso", "Enviamos uma nova senha para seu email. Caso não encontre na caixa de entrada, verifique sua caixa de spam.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            this.login();
        } else if (v.getId() == R.id.forgot_password) {
            this.goToForgotPassword();
        } else if (v.getId() == R.id.register_user) {
            this.goToRegisterUser();
        }
    }

    /**
     * Registers the Facebook user, then signs in whatever the outcome of the registration is; the
     * progress dialog shown here is left open and is dismissed later by requestLogin.
     */
    private void registerUser(final UserData userData, final UserPassword userPassword) {
        System.out.println("==> registerUser");

        if (Utils.isNetworkAvailable(this)) {
            DialogUtils.showProgressDialog(this, "Aguarde", "Entrando...");

            UserOut userOut = new UserOut();
            userOut.setUser(userData);
            userOut.setLogin(userPassword);
            ConnectionService service = Utils.createRetrofitInstance();
            Call<ResponseUser> call = service.registerUser(userOut);
            call.enqueue(new Callback<ResponseUser>() {
                @Override
                public void onResponse(Call<ResponseUser> call, Response<ResponseUser> response) {
                    // On success the server's user record becomes the current user before the
                    // token request.
                    if (response.isSuccessful()) {
                        ResponseUser responseUser = response.body();
                        User user = responseUser.getUser();
                        SessionManager.getInstance(LoginActivity.this).setCurrentUser(user);

                        requestLogin(user);
                    } else {
                        // Registration refused (e.g. user already exists): try to log in with the Facebook credentials
                        User user = new User();
                        user.setIdFacebook(userData.getIdFacebook());
                        user.setEmail(userData.getEmail());

                        requestLogin(user);
                    }
                }

                @Override
                public void onFailure(Call<ResponseUser> call, Throwable t) {
                    t.printStackTrace();

                    // Logging out of Facebook clears the cached token, so the next launch does not
                    // retry this flow automatically through configureButtonLoginFacebook.
                    LoginManager.getInstance().logOut();

                    DialogUtils.dismissProgressDialog();
                    DialogUtils.showErrorActionDialog(LoginActivity.this);
                }
            });
        } else {
            DialogUtils.showConnectionErrorDialog(this);
        }
    }

    /**
     * Requests a token for a Facebook user; it shows no progress dialog of its own and closes the
     * one left open by registerUser.
     */
    private void requestLogin(User user) {

        String email = user.getEmail();
        // The password is rebuilt by appending the numeric id to the email, which for an all-digit
        // id matches the string built from the Graph response.
        String password = email.concat(String.valueOf(user.getIdFacebook()));

        if (Utils.isNetworkAvailable(this)) {
            Call<Auth> call = Utils.createRetrofitInstance().getToken("password", email, password);
            call.enqueue(new Callback<Auth>() {
                @Override
                public void onResponse(Call<Auth> call, Response<Auth> response) {
                    DialogUtils.dismissProgressDialog();
                    if (response.isSuccessful()) {
                        Auth auth = response.body();

                        String token = auth.getToken_type() + " " + auth.getAccess_token();

                        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
                        sessionManager.setAuthToken(token);
                        sessionManager.setExpireIn(auth.getExpires_in());

                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        try {
                            // A refused login also logs out of Facebook, so the cached token does
                            // not trigger the same failing attempt on the next launch.
                            LoginManager.getInstance().logOut();
                            DialogUtils.showErrorDialog(LoginActivity.this, response.code(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Auth> call, Throwable t) {
                    t.printStackTrace();
                    if (!LoginActivity.this.isFinishing()) {
                        LoginManager.getInstance().logOut();
                        DialogUtils.dismissProgressDialog();
                        DialogUtils.showConnectionErrorDialog(LoginActivity.this);

                        SessionManager sessionManager = SessionManager.getInstance(LoginActivity.this);
                        sessionManager.clearSession();
                    }
                }
            });
        } else {
            DialogUtils.showConnectionErrorDialog(this);
        }
    }
}
