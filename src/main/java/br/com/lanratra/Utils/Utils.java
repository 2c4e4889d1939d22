/*
 * Collects static helpers used by the screens: a connectivity check, a Retrofit client for
 * ConnectionService whose base URL can be replaced through a system property and whose enqueue
 * callbacks are posted to the main looper, two text-field checks, and three page links built on
 * one fixed site root.
 */
package br.com.lanratra.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.EditText;

import br.com.lanratra.Api.ConnectionService;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    /**
     * System property that points the app at another backend; ConnectionService.END_POINT is the
     * default.
     */
    public static final String API_URL_PROPERTY = "lanratra.api.url";

    /**
     * Ends with a slash, so each link getter appends a bare path to it.
     */
    private static final String URL_SITE = "https://beerapp-dev.example/";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the next line counts
        // that as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The callbacks of enqueue run on the main thread, where the screens update their views.
     */
    public static ConnectionService createRetrofitInstance() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The property is read on every call, so a value set after one client was built affects
        // only clients built later.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, ConnectionService.END_POINT))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .build();
        return retrofit.create(ConnectionService.class);
    }

    /**
     * Retorna true quando o campo está vazio
     */
    public static boolean validateEditText(EditText editText) {
        // Trimmed first, so a field holding only spaces also counts as empty.
        return editText.getText().toString().trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getUrlTermsOfUse() {
        return URL_SITE + "termos-de-uso";
    }

    public static String getUrlRegisterStablishment() {
        return URL_SITE + "cadastro-estabelecimento";
    }

    public static String getUrlFeedBack() {
        return URL_SITE + "feedback";
    }
}
