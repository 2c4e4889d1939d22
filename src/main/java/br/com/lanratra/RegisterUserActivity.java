/*
 * Provides the sign-up form: it gathers the profile details, checks them locally, creates the
 * account through the API, and then logs in with the same email and password. A click on register
 * runs validateFields, and only when every check passes does registerUser send the data. On
 * success registerUser calls requestLogin, which stores the token in SessionManager and opens
 * HomeActivity. The birthday is picked with a date dialog that fills both the visible text and
 * calendarBirthday, and the age check reads both. Two more links open external pages in a browser.
 */
package br.com.lanratra;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.Auth;
import br.com.lanratra.Model.User.ResponseUser;
import br.com.lanratra.Model.User.User;
import br.com.lanratra.Model.User.UserData;
import br.com.lanratra.Model.User.UserOut;
import br.com.lanratra.Model.User.UserPassword;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterUserActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText name;
    private TextView birthday;
    /**
     * Set only by the date picker and shared with its Calendar, so it stays null until a date is
     * picked; validateFields relies on the birthday text being empty in that case.
     */
    private Calendar calendarBirthday;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private EditText city;
    private EditText UF;
    private Spinner spinnerGender;
    private Button btnRegister;
    private View termsOfUse;
    private View registerStablishment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_view);
        this.configureDataObjects();
        this.configureDateBirthday();
    }

    /**
     * LoginActivity finished itself when it opened this screen, so Back has to start it again or
     * the app would close.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void configureDataObjects() {
        this.name = (EditText) findViewById(R.id.tv_name);
        this.birthday = (TextView) findViewById(R.id.tv_birthday);
        this.email = (EditText) findViewById(R.id.tv_email);
        this.password = (EditText) findViewById(R.id.tv_password);
        this.confirmPassword = (EditText) findViewById(R.id.tv_confirm_password);
        this.city = (EditText) findViewById(R.id.tv_city);
        this.UF = (EditText) findViewById(R.id.tv_uf);
        this.spinnerGender = (Spinner) findViewById(R.id.spinner_gender);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_genre, R.layout.spinner_text);
        adapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        this.spinnerGender.setAdapter(adapter);
        // The selected position is sent as the gender code plus one: position 0 sends 1 and
        // position 1 sends 2.
        this.spinnerGender.setSelection(0);

        this.btnRegister = (Button) findViewById(R.id.btn_register);
        this.btnRegister.setOnClickListener(this);
        this.termsOfUse = findViewById(R.id.terms_of_use);
        this.termsOfUse.setOnClickListener(this);
        this.registerStablishment = findViewById(R.id.register_establishment);
        this.registerStablishment.setOnClickListener(this);
    }

    /**
     * One Calendar serves every picker opening, so the dialog reopens on the last picked date, or
     * on today before any pick.
     */
    private void configureDateBirthday () {

        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        final Calendar calendar = Calendar.getInstance();

        this.birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(RegisterUserActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        // This stores a reference, not a copy, so later picks update
                        // calendarBirthday too.
                        calendarBirthday = calendar;
                        // The date is shown as dd/MM/yyyy (the 5th of March in 1990 gives
                        // "05/03/1990"), and this text is the birthday value that registerUser
                        // sends.
                        String date = dateFormat.format(calendar.getTime());
                        birthday.setText(date);
                        // Clears the required-field error that validateFields may have set on the
                        // birthday.
                        birthday.setError(null);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
    }


    /**
     * Sends the form to the registration endpoint and, on success, chains into requestLogin with
     * the typed credentials.
     */
    private void registerUser() {
        if (Utils.isNetworkAvailable(this)) {
            DialogUtils.showProgressDialog(this, "Aguarde", "Registrando usuário.");

            UserData userData = new UserData();
            userData.setName(this.name.getText().toString());
            userData.setBirthday(this.birthday.getText().toString());
            userData.setCity(this.city.getText().toString());
            userData.setState(this.UF.getText().toString());
            userData.setEmail(this.email.getText().toString());
            userData.setGender(this.spinnerGender.getSelectedItemPosition() + 1);

            UserPassword userPassword = new UserPassword();
            userPassword.setPassword(this.password.getText().toString());

            UserOut userOut = new UserOut();
            userOut.setUser(userData);
            userOut.setLogin(userPassword);
            ConnectionService service = Utils.createRetrofitInstance();
            Call<ResponseUser> call = service.registerUser(userOut);
            call.enqueue(new Callback<ResponseUser>() {
                @Override
                public void onResponse(Call<ResponseUser> call, Response<ResponseUser> response) {
                    // The dialog is dismissed here, and requestLogin opens its own dialog for the
                    // login step.
                    DialogUtils.dismissProgressDialog();
                    if (response.isSuccessful()) {
                        ResponseUser responseUser = response.body();
                        User user = responseUser.getUser();
                        SessionManager.getInstance(RegisterUserActivity.this).setCurrentUser(user);

                        requestLogin();
                    } else {
                        try {
                            // Both 400 and 404 are reported as an email already in use; every
                            // other failure shows the server's code and body.
                            if (response.code() == 400 || response.code() == 404) {
                                DialogUtils.showMessageDialog(RegisterUserActivity.this, "Atenção", "E-mail já cadastrado. Informe novo usuário.");
                            } else {
                                DialogUtils.showErrorDialog(RegisterUserActivity.this, response.code(), response.errorBody().string());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseUser> call, Throwable t) {
                    t.printStackTrace();
                    DialogUtils.dismissProgressDialog();
                    DialogUtils.showErrorActionDialog(RegisterUserActivity.this);
                }
            });
        } else {
            DialogUtils.showConnectionErrorDialog(this);
        }
    }


    /**
     * Reads the credentials again from the fields, so the login uses exactly the password that was
     * just registered.
     */
    private void requestLogin() {
        String email = this.email.getText().toString();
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

                        String token = auth.getToken_type() + " " + auth.getAccess_token();

                        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
                        sessionManager.setAuthToken(token);
                        sessionManager.setExpireIn(auth.getExpires_in());

                        Intent intent = new Intent(RegisterUserActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        try {
                            DialogUtils.showErrorDialog(RegisterUserActivity.this, response.code(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Auth> call, Throwable t) {
                    t.printStackTrace();
                    // Skips dialogs when the activity is already finishing, and clears the stored
                    // session so no partial login remains.
                    if (!RegisterUserActivity.this.isFinishing()) {
                        DialogUtils.dismissProgressDialog();
                        DialogUtils.showConnectionErrorDialog(RegisterUserActivity.this);

                        SessionManager sessionManager = SessionManager.getInstance(RegisterUserActivity.this);
                        sessionManager.clearSession();
                    }
                }
            });
        } else {
            DialogUtils.showConnectionErrorDialog(this);
        }
    }

    private void goToTermsOfUse() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrlTermsOfUse()));
        startActivity(browserIntent);
    }

    private void goToRegisterStablishment() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrlRegisterStablishment()));
        startActivity(browserIntent);
    }

    /**
     * Runs every check without stopping at the first failure, so all invalid fields are marked at
     * once, and returns true only when none failed.
     */
    private boolean validateFields() {
        boolean isCorrect = true;
        String msgError = "Campo obrigatório";
        // The Utils.validateEditText result is read as a failure flag: true puts the required
        // error on the field.
        if (Utils.validateEditText(this.name)) {
            this.name.setError(msgError);
            isCorrect = false;
        }
        // A non-empty birthday text can only come from onDateSet, which also sets
        // calendarBirthday, so the age check below has a date to compare.
        if (this.birthday.getText().length() == 0) {
            this.birthday.setError(msgError);
            isCorrect = false;
        } else  {
            // Turns 18 on the birthday itself, not at the start of that year.
            Calendar adultBirthday = Calendar.getInstance();
            adultBirthday.add(Calendar.YEAR, -18);
            // A birthday later than the date exactly 18 years ago means the user is under 18; a
            // birth one day after that date is rejected, and a birth on that exact date passes.
            if (calendarBirthday.after(adultBirthday)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Atenção");
                alert.setMessage("Você deve ter 18 anos ou mais para utilizar esse aplicativo.");
                alert.setCancelable(false);
                alert.setPositiveButton("OK", null);
                alert.show();
                isCorrect = false;
            }
        }
        if (Utils.validateEditText(this.email)) {
            this.email.setError(msgError);
            isCorrect = false;
        } else if (!Utils.isValidEmail((this.email.getText().toString()))) {
            this.email.setError("Email inválido");
            isCorrect = false;
        }
        if (Utils.validateEditText(this.password)) {
            this.password.setError(msgError);
            isCorrect = false;
        } else if (this.password.getText().toString().length() < 6) {
            this.password.setError("A senha deve conter no mínimo 6 dígitos");
            isCorrect = false;
        }
        if (Utils.validateEditText(this.confirmPassword)) {
            this.confirmPassword.setError(msgError);
            isCorrect = false;
        }
        // Runs even when both fields are empty; two empty strings are equal, so no toast appears
        // and only the required errors remain.
        if (!this.password.getText().toString().equals(this.confirmPassword.getText().toString())) {
            Toast.makeText(this, "A senha e a confirmação devem ser iguais", Toast.LENGTH_SHORT).show();
            isCorrect = false;
        }
        System.out.println("==> validateFields: " + isCorrect);
        return isCorrect;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            System.out.println("==> btnRegister");
            if (this.validateFields()) {
                this.registerUser();
            }
        } else if (v.getId() == R.id.terms_of_use) {
            this.goToTermsOfUse();
        } else if (v.getId() == R.id.register_establishment) {
            this.goToRegisterStablishment();
        }
    }
}
