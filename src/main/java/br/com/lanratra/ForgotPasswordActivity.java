/*
 * Takes an e-mail address and posts it to the password recovery endpoint. onClick marks the field
 * with an error when Utils.validateEditText flags it, and otherwise calls recoverPassword.
 * recoverPassword checks connectivity, shows a progress dialog and sends {"Email": ...}
 * asynchronously. A successful response sets RESULT_OK and finishes, which hands control back to
 * the caller's onActivityResult. An HTTP error shows its code and body and keeps the screen open
 * for another try, and a network failure shows a generic error.
 */
package br.com.lanratra;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server to send a new password to the given e-mail. On success it closes with RESULT_OK,
 * and LoginActivity tells the user where to look.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText email;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_view);

        this.email = (EditText) findViewById(R.id.tv_email);
        findViewById(R.id.btn_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (Utils.validateEditText(this.email)) {
            this.email.setError("Campo obrigatório");
        } else {
            this.recoverPassword();
        }
    }

    private void recoverPassword() {
        // No session is needed for this request, so only the network is checked.
        if (Utils.isNetworkAvailable(this)) {
            DialogUtils.showProgressDialog(this, "Aguarde", "Enviando nova senha.");

            JsonObject json = new JsonObject();
            json.addProperty("Email", this.email.getText().toString());

            ConnectionService service = Utils.createRetrofitInstance();
            Call<ResponseBody> call = service.recoverPassword(json);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    DialogUtils.dismissProgressDialog();
                    if (response.isSuccessful()) {
                        // The result must be set before finish, or the caller receives
                        // RESULT_CANCELED.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        try {
                            // The activity itself is the dialog's context; the screen stays open,
                            // so the user can correct the address and send again.
                            DialogUtils.showErrorDialog(ForgotPasswordActivity.this, response.code(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    DialogUtils.dismissProgressDialog();
                    DialogUtils.showErrorActionDialog(ForgotPasswordActivity.this);
                }
            });
        } else {
            DialogUtils.showConnectionErrorDialog(this);
        }
    }
}
