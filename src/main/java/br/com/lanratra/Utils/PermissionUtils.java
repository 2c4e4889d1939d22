/*
 * Requests one runtime permission, and first explains why when the system says a rationale should
 * be shown. Both paths end in ActivityCompat.requestPermissions with requestId, so the answer
 * arrives in the activity's onRequestPermissionsResult.
 */
package br.com.lanratra.Utils;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {

    /**
     * Asks for the permission. When the user has refused it before, a dialog explains why first;
     * refusing again closes the screen if finishActivity is set.
     */
    public static void requestPermission(final AppCompatActivity activity, final int requestId, final String permission, final boolean finishActivity) {
        // True only when the user has denied the permission before without choosing not to be
        // asked again; on a first request it is false, so the system prompt appears directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Permissão Necessária")
                    .setMessage("É preciso dar permissão para o aplicativo usar a sua localização")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The request is made only after OK, so the system prompt follows the
                            // explanation.
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel never requests the permission; without finishActivity the
                            // screen stays open without it.
                            if (finishActivity) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
        }
    }
}
