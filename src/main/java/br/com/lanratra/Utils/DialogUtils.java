/*
 * Static helpers that every screen calls to show one shared progress dialog and one-button alert
 * dialogs. Each public method runs its UI work through runOnMainThread, so it may be called from
 * any thread. The progress dialog lives in one static field. Showing a new one first closes the
 * current one, and dismissing clears the field, so the dialog on screen always belongs to the
 * latest call. All alerts go through showDialog, which makes a dialog modal only when it has a
 * listener.
 */
package br.com.lanratra.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import br.com.lanratra.LoginActivity;
import br.com.lanratra.SessionManager;

/**
 * Dialogs shared by every screen. Only one progress dialog is open at a time. Callers may run on
 * worker threads, so the dialogs are always shown and dismissed on the main thread.
 */
public class DialogUtils {

    /**
     * Keeps the Context it was created with until it is closed; it is null when no dialog is
     * showing.
     */
    private static ProgressDialog progressDialog;

    private static void runOnMainThread(Runnable runnable) {
        // Compares loopers, so a call already on the main thread runs at once and keeps its order
        // with the calls around it; from any other thread the work is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showProgressDialog(Context context) {
        showProgressDialog(context, "Aguarde", "Carregando...");
    }

    public static void showProgressDialog(final Context context, final String title, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Closing first keeps at most one progress dialog; otherwise the old one would
                // lose its reference and stay on screen.
                closeProgressDialog();
                // Indeterminate and not cancelable: Back cannot close it, only
                // dismissProgressDialog can.
                progressDialog = ProgressDialog.show(context, title, message, true, false);
            }
        });
    }

    public static void dismissProgressDialog() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
            }
        });
    }

    private static void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so no old reference is kept.
        progressDialog = null;
    }

    public static void showMessageDialog(Context context, String title, String message) {
        showDialog(context, title, message, null);
    }

    /**
     * Shows the HTTP code and the server's answer as it came.
     */
    public static void showErrorDialog(Context context, int code, String body) {
        // Example: a 400 response with body {"Message":"x"} gets the title "Erro 400" and shows
        // the raw text {"Message":"x"}.
        showDialog(context, "Erro " + code, body, null);
    }

    public static void showConnectionErrorDialog(Context context) {
        showDialog(context, "Atenção", "Não foi possível conectar ao servidor. Verifique sua conexão com a internet.", null);
    }

    public static void showErrorActionDialog(Context context) {
        showDialog(context, "Erro", "Ocorreu um erro ao realizar a ação. Tente novamente.", null);
    }

    /**
     * Clears the session and goes back to the login screen when the user confirms.
     */
    public static void showExpiredSessionDialog(final Context context) {
        showDialog(context, "Sessão expirada", "Sua sessão expirou. Faça o login novamente.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The session is cleared first, so nothing from the old session remains when the
                // login screen opens.
                SessionManager.getInstance(context).clearSession();
                Intent intent = new Intent(context, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every screen of the current task, so
                // Back cannot return to them; NEW_TASK also lets a context that is not an activity
                // start it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
    }

    private static void showDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is not cancelable when a listener is given, so the expired-session
                // dialog can only be left through OK and its action.
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(listener == null)
                        .setPositiveButton("OK", listener)
                        .show();
            }
        });
    }
}
