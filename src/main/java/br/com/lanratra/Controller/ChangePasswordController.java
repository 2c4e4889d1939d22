/*
 * Lets a logged-in user replace their password. onViewCreated binds the three fields and the send
 * button. onClick runs validateFields, and only if every check passes does changePassword post the
 * current and new password with the session token. The request runs asynchronously through
 * Retrofit, under a progress dialog that both callbacks dismiss. On success a message is shown and
 * the fragment is popped off the back stack; an HTTP error shows its code and body, and a network
 * failure shows a generic error.
 */
package br.com.lanratra.Controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Changes the password of the logged-in user. The fields follow the rules of the register screen.
 */
public class ChangePasswordController extends Fragment implements View.OnClickListener {

    private EditText password;
    private EditText newPassword;
    private EditText confirmPassword;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        password = (EditText) view.findViewById(R.id.tv_password);
        newPassword = (EditText) view.findViewById(R.id.tv_new_password);
        confirmPassword = (EditText) view.findViewById(R.id.tv_confirm_password);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (validateFields()) {
            changePassword();
        }
    }

    /**
     * Runs every check instead of stopping at the first, so all bad fields get their error mark at
     * once; it returns true only when none of them fails. A true result from
     * Utils.validateEditText is treated as a missing value.
     */
    private boolean validateFields() {
        boolean isCorrect = true;
        String msgError = "Campo obrigatório";
        if (Utils.validateEditText(password)) {
            password.setError(msgError);
            isCorrect = false;
        }
        if (Utils.validateEditText(newPassword)) {
            newPassword.setError(msgError);
            isCorrect = false;
        } else if (newPassword.getText().toString().length() < 6) {
            newPassword.setError("A senha deve conter no mínimo 6 dígitos");
            isCorrect = false;
        }
        if (Utils.validateEditText(confirmPassword)) {
            confirmPassword.setError(msgError);
            isCorrect = false;
        }
        // The mismatch is reported by a toast rather than a field error mark, and it is checked
        // apart from the checks above.
        if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            Toast.makeText(getActivity(), "A senha e a confirmação devem ser iguais", Toast.LENGTH_SHORT).show();
            isCorrect = false;
        }
        return isCorrect;
    }

    private void changePassword() {
        // The stored session is checked before anything else; without auth, the expired-session
        // dialog is shown and nothing is sent.
        SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Alterando a senha.");

                // The body is {"Password": current, "NewPassword": new}; the confirmation is never
                // sent and is only compared on the device.
                JsonObject json = new JsonObject();
                json.addProperty("Password", password.getText().toString());
                json.addProperty("NewPassword", newPassword.getText().toString());

                ConnectionService service = Utils.createRetrofitInstance();
                Call<ResponseBody> call = service.changePassword(sessionManager.getAuthToken(), json);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Dismissed before branching, so the dialog closes on success and on HTTP
                        // errors alike.
                        DialogUtils.dismissProgressDialog();

                        if (response.isSuccessful()) {
                            DialogUtils.showMessageDialog(getActivity(), "", "Senha alterada com sucesso");
                            // Returns to the previous screen; the success dialog was built on the
                            // activity, so it stays visible after the pop.
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            try {
                                // errorBody().string() reads the body stream and can throw
                                // IOException; in that case only the stack trace is printed and no
                                // dialog appears.
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // onFailure covers the case where no response arrives at all, such as a
                        // timeout or a refused connection. An HTTP error code arrives in
                        // onResponse instead.
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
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
}
