/*
 * Makes sure the contact storage directory exists, working in the background, and shows an alert
 * with the error text if an exception occurs. A null result means success and nothing is shown.
 */
package com.ralnelor.totalk.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralnelor.totalk.database.ContactDatabaseHelper;

import java.io.File;

public class CreateStorageTask extends AsyncTask<Void, Void, String> {
    Context context;

    public CreateStorageTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {
            File storageDirectory = new File(ContactDatabaseHelper.getStorageDir(context));

            if (!storageDirectory.exists()) {
                // mkdir creates only the last directory in the path, so its parent must already
                // exist.
                storageDirectory.mkdir();
            }
            return null;
        } catch (Exception e) {
            return "Cann't create contact file:" + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Only a non-null message from doInBackground opens the alert.
        if (result != null) {
            AlertDialog alertDialog = new AlertDialog
                    .Builder(context).create();
            alertDialog.setTitle("File storage");
            alertDialog.setMessage(result);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
}
