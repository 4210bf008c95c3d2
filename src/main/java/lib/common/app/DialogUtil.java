/*
 * Shows a titled message dialog with a single OK button. The null listener means a tap on OK just
 * dismisses the dialog.
 */
package lib.common.app;

import android.app.AlertDialog;
import android.content.Context;

/** Shows a message in an alert whose OK button dismisses it. */
public class DialogUtil {

    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
