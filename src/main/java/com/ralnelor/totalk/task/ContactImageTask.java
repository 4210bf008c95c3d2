/*
 * Copies an image picked through an intent into app storage as the contact's primary photo. A
 * missing photo record is created first. The image is scaled down when it is too large, and a
 * thumbnail is written beside it. The photo's file and thumbnail paths are set only after every
 * step succeeds. doInBackground returns null on success or an error message on failure.
 * onPreExecute shows a non-cancelable progress dialog, and onPostExecute always dismisses it
 * whatever the result.
 */
package com.ralnelor.totalk.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import app.file.FileUtil;
import app.telephony.TelephonyUtil;
import app.util.Logger;

import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.media.ThumbnailGenerator;

import app.image.ImageInfo;
import app.image.ImageUtils;

import java.io.File;
import java.io.InputStream;

public class ContactImageTask extends AsyncTask<Intent, Void, String> {
    static final String TAG = ContactImageTask.class.getSimpleName();
    Context context;
    Contact contact;
    ProgressDialog progressDialog;

    public ContactImageTask(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
    }

    @Override
    public String doInBackground(Intent... intents) {

        Uri selectedImage;
        InputStream imageStream = null;
        try {
            ContactPhoto contactPhoto = contact.getPrimaryPhoto();
            // When there is no primary photo, a new one is built with a uid of the IMEI, "p" and
            // the current time, and it is added to the contact.
            if (contactPhoto == null) {
                contactPhoto = new ContactPhoto();
                contactPhoto.setDate(System.currentTimeMillis());
                String phoneId = TelephonyUtil.getTelephonyProperty(context, TelephonyUtil.TelephonyProperty.IMEI);
                contactPhoto.setUid(phoneId + "p" + System.currentTimeMillis());
                contact.addPhoto(contactPhoto);
            }
            selectedImage = intents[0].getData();
            // The image file is named after the photo's getRemoteUri value plus ".jpg", inside the
            // helper's storage directory.
            File imageFile = new File(ContactDatabaseHelper.getStorageDir(context) + File.separator + contactPhoto.getRemoteUri() + ".jpg");
            imageStream = context.getContentResolver().openInputStream(selectedImage);
            new ThumbnailGenerator().saveImage(imageStream, imageFile);
            Uri uri = Uri.parse(imageFile.getAbsolutePath());

            // Reduce image dimension here
            ImageInfo info = ImageUtils.getImageInfo(this.context, uri);
            Logger.debug(TAG, "Get selected image " + info);
            // Example: a 3000-pixel image is rescaled to 1600 and overwrites the saved file, while
            // a 1200-pixel image is kept as copied.
            if (info.getMaxDimension() > 1600) {
                Bitmap bmp = ImageUtils.getScaledBitmap(context, uri, 1600);
                Logger.debug(TAG, "new bitmap dimension " + bmp.getWidth() + " " + bmp.getHeight());
                FileUtil.saveBitmap(bmp, imageFile);
            }

            File thumbFile = new File(ContactDatabaseHelper.getStorageDir(context) + File.separator + contactPhoto.getRemoteUri() + "tmb.jpg");
            // The thumbnail is made from the saved file, after any resize, at a size of 400.
            Bitmap tmbBmp = ImageUtils.getScaledBitmap(context, uri, 400);
            FileUtil.saveBitmap(tmbBmp, thumbFile);
            contactPhoto.setFilePath(imageFile.getAbsolutePath());
            contactPhoto.setThumbPath(thumbFile.getAbsolutePath());
            return null;
        } catch (Exception e) {
            Logger.error(TAG, "Read image failed:" + e.getMessage(), e);
            // The concatenation turns a null exception message into the text "null", so a failure
            // never returns null.
            return "" + e.getMessage();
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (Exception ex) {

                }
            }
            // Runs after every attempt, on success or failure, once the bitmaps are no longer
            // referenced.
            System.gc();
        }

    }

    @Override
    protected void onPostExecute(String result) {
        // The result is ignored; the dialog is closed whether the task succeeded or failed.
        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Updating contact");
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
