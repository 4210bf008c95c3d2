/*
 * Copies a picked video into app storage, builds its thumbnail with ThumbnailGenerator, and makes
 * it the contact's only video. Callers can check the input first with isSupportedVideo and
 * isVideoSizeValid, which only read the intent's URI through the content resolver. The task shows
 * a non-cancelable progress dialog while it runs. doInBackground returns null on success or an
 * error message that includes the stack trace.
 */
package com.ralnelor.totalk.task;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.telephony.TelephonyUtil;
import app.util.Logger;

import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.contact2.ContactVideo;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.media.ThumbnailGenerator;

import java.io.File;
import java.io.InputStream;

public class VideoProcessTask extends AsyncTask<Intent, Void, String> {
    static final String TAG = VideoProcessTask.class.getSimpleName();
    Context context;
    Contact contact;
    ProgressDialog progressDialog;

    /**
     * Holds the size found by the first successful query; -1 means it has not been read yet.
     */
    private long videoSize = -1;

    public VideoProcessTask(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
    }

    /**
     * Returns the File size of a uri.
     */
    public long getVideoSize(Intent videoIntent) {
        // The content resolver is queried only while the cached size is not positive, so later
        // calls reuse the value.
        if (videoSize <= 0) {
            Uri uri = videoIntent.getData();
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                // The query's first row holds the OpenableColumns.SIZE value for the URI.
                returnCursor.moveToFirst();
                videoSize = returnCursor.getLong(sizeIndex);
            } finally {
                returnCursor.close();
            }
        }
        return videoSize;
    }

    @Override
    protected String doInBackground(Intent... intents) {
        InputStream videoStream = null;
        try {
            ContactVideo video = new ContactVideo();
            Uri selectedVideo = intents[0].getData();

            videoStream = context.getContentResolver().openInputStream(selectedVideo);

            video.setDate(System.currentTimeMillis());
            // The uid is the IMEI, "v" and the current time, and it also names the output file.
            video.setUid(TelephonyUtil.getTelephonyProperty(context.getApplicationContext(), TelephonyUtil.TelephonyProperty.IMEI) + "v" + System.currentTimeMillis());
            ContentResolver cR = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Turns the content type into a file extension, for example video/mp4 into mp4. The
            // extension is stored as the mime value and used as the file suffix.
            String type = mime.getExtensionFromMimeType(cR.getType(selectedVideo));
            video.setMime(type);
            String outputPath = ContactDatabaseHelper.getStorageDir(context) + File.separator + video.getUid() + "." + video.getMime();
            File file = new File(outputPath);
            ThumbnailGenerator generator = new ThumbnailGenerator();
            ContactPhoto thumbnail = generator.createVideoThumbnail(context, videoStream, file, video);
            video.setPhoto(thumbnail);
            video.setFilePath(file.getAbsolutePath());
            // Clearing first ensures the contact holds only the newly processed video.
            contact.clearVideos();
            contact.addVideo(video);

        } catch (Exception e) {
            // The stack trace is included so the returned text is enough to diagnose the failure.
            String errorMsg = "Video processing failed:" + e.getMessage() + "\n"
                    + Log.getStackTraceString(e) + "\n";
            Logger.error(TAG, errorMsg, e);
            return errorMsg;

        } finally {
            if (videoStream != null) {
                try {
                    videoStream.close();
                } catch (Exception ex) {

                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        progressDialog = null;
    }

    public boolean isSupportedVideo(Intent videoIntent) {
        try {
            Uri selectedVideo = videoIntent.getData();
            ContentResolver cR = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            // The extension is lowercased so "MP4" matches. A missing type causes an exception,
            // which is caught below and gives false.
            String type = mime.getExtensionFromMimeType(cR.getType(selectedVideo)).toLowerCase();

            switch (type) {
                case "mp4":
                case "3gp":
                    return true;
                default:
                    return false;
            }
        } catch (Exception ex) {
            Logger.error(TAG, "get mimie error " + ex.getMessage(), ex);
            return false;
        }
    }

    public boolean isVideoSizeValid(Intent videoIntent) {
        videoSize = getVideoSize(videoIntent);
        Logger.info(TAG, "selected video size " + videoSize);
        // The size is in bytes and the range is inclusive: 102400 is 100 × 1024 and 157286400 is
        // 150 × 1024 × 1024. For example, a 50 KB video returns false.
        return (videoSize <= 157286400L) & (videoSize >= 102400L);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Video processing");
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
