/*
 * Requests only the permissions the activity does not hold yet, in one batch under REQUEST_CODE,
 * so the activity's permission result callback receives code 7. If the system says any missing
 * permission needs an explanation, an alert with the rationale appears first and its OK button
 * sends the request. Otherwise the request goes out at once.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Asks for the permissions not yet granted (request code 7), explaining first where the system says to. */
public class PermissionUtil {
    public static final int REQUEST_CODE = 7;

    public static void requestPermissionsWithRationale(final Activity activity, String[] permissions, String rationale) {
        List<String> missing = new ArrayList<>();
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // A single permission needing a rationale is enough to show the dialog for the
                // whole batch.
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        // When everything is granted or the array is empty, nothing is requested and no dialog
        // appears.
        if (missing.isEmpty()) return;
        // Final so the dialog's click listener can use it after this method returns.
        final String[] request = missing.toArray(new String[0]);
        if (!explain) {
            ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
                    }
                })
                .show();
    }
}
