/*
 * Loads a contact's profile photo into image views in three ways: loadBitmap decodes on the
 * calling thread, applyPhoto decodes and sets the image on the calling thread, and showPhoto runs
 * PhotoLoadTask in the background. User and drm contacts read image files by path; asset contacts
 * resolve a drawable resource id through ContactDatabaseHelper. The background task also creates a
 * missing thumbnail, saves it to storage and persists its path with the contact. The class also
 * reports whether a contact's photo or video file exists, and whether two contacts differ in name,
 * number, photos or videos.
 */
package com.ralnelor.totalk.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.contact2.ContactVideo;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import app.file.FileUtil;
import app.util.Logger;
import app.image.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ContactPhotoLoader {

    /**
     * Created lazily by showPhoto; it has no state of its own and only starts PhotoLoadTask
     * instances.
     */
    static ContactPhotoLoader instance;

    /**
     * Decodes the primary photo on the calling thread. Returns null when there is no photo, the
     * file is gone, or decoding fails. Asset contacts resolve to a resource id through
     * ContactDatabaseHelper.resolveProfileImage.
     */
    public static Bitmap loadBitmap(Context main, Contact contact) {
        Bitmap bitmap = null;
        ContactPhoto photo = contact.getPrimaryPhoto();
        try {
            switch (contact.getSource()) {
                case user:
                case drm:
                    String path = null;
                    if (photo != null && photo.getFilePath() != null) {
                        path = photo.getFilePath();
                    }
                    if (path != null && new File(path).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Halves each dimension while decoding, so a 2000x1500 photo becomes a
                        // 1000x750 bitmap.
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeFile(path, options);
                    }
                    break;
                case asset:
                    bitmap = BitmapFactory.decodeResource(main.getResources(), ContactDatabaseHelper.resolveProfileImage(main, contact.getPrimaryPhoto()));
                    break;
            }
        } catch (Exception ex) {
            // On failure the user sees a toast and the error is logged; the method then returns
            // the null bitmap.
            Toast.makeText(main, "Ohhh " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Logger.logException("ContactUtil", "setPhoto", ex);
        }


        return bitmap;
    }

    /**
     * Goes through the background task with no placeholder, so a user or drm contact without a
     * loadable photo keeps the view's current image.
     */
    public static void setPhoto(Context main, ImageView profileView, Contact contact) {
        showPhoto(main, profileView, -1, contact);
    }

    // Returns true when the two contacts differ in name, number, photos or videos.
    public static boolean isContactChanged(Context context, Contact c1, Contact c2) {
        // Contacts from different sources cannot be compared, because photos and videos are
        // matched by path for one source and by resource for another.
        if (!c1.getSource().equals(c2.getSource())) {
            throw new IllegalArgumentException("Source difference!" + c1.getSource());
        }
        boolean match = true;
        match &= c1.getName().equals(c2.getName());
        match &= c1.getNumber().equals(c2.getNumber());

        List<ContactPhoto> c1Photos = c1.getPhotos();
        List<ContactPhoto> c2Photos = c2.getPhotos();
        // Photos are compared only when the name, number and photo count all match, and then pair
        // by pair in list order, so the same photos in a different order count as a change.
        match &= c1Photos.size() == c2Photos.size();

        if (match) {
            for (int i = 0; i < c1Photos.size(); i++) {
                ContactPhoto p1 = c1Photos.get(i);
                ContactPhoto p2 = c2Photos.get(i);
                boolean check = true;
                switch (c1.getSource()) {
                    case user:
                    case drm:
                        check = p1.getFilePath().equals(p2.getFilePath());
                        break;
                    case asset:
                        // Asset photos match when both resolve to the same drawable resource id.
                        check = p1.resolveProfileImage(context) == p2.resolveProfileImage(context);
                        break;
                }
                match &= check;

                if (!match) {
                    break;
                }
            }

        }

        List<ContactVideo> c1Videos = c1.getVideos();
        List<ContactVideo> c2Videos = c2.getVideos();
        boolean videoMatch = c1Videos.size() == c2Videos.size();
        // Folding the earlier result in means the video loop is skipped after any earlier
        // mismatch.
        videoMatch &= match;

        if (videoMatch) {
            for (int i = 0; i < c1Videos.size(); i++) {
                ContactVideo v1 = c1Videos.get(i);
                ContactVideo v2 = c2Videos.get(i);
                boolean check = true;
                switch (c1.getSource()) {
                    case user:
                    case drm:
                        // Null video paths compare as empty, and surrounding whitespace is
                        // ignored, so a null path and a blank path match.
                        String file1 = (v1.getFilePath() == null) ? "" : v1.getFilePath().trim();
                        String file2 = (v2.getFilePath() == null) ? "" : v2.getFilePath().trim();
                        check = file1.equals(file2);
                        break;
                    case asset:
                        check = v1.getRaw() == v2.getRaw();
                        break;
                }
                videoMatch &= check;

                if (!videoMatch) {
                    break;
                }
            }

        }

        // videoMatch carries every earlier check, so the result is true if anything differs: same
        // name and photos but two videos against one gives true.
        return !videoMatch;
    }

    /**
     * Asset contacts always count as having a photo; user and drm contacts only when the primary
     * photo has a path that exists on disk. A missing primary photo gives false.
     */
    public static boolean hasPhotoFile(Contact contact) {
        ContactPhoto photo = contact.getPrimaryPhoto();
        if (photo != null) {
            String path = null;
            switch (contact.getSource()) {
                case drm:
                case user:
                    if (photo.getFilePath() != null) {
                        path = photo.getFilePath();
                        return path != null && new File(path).exists();
                    }
                    break;
                case asset:
                    return true;
            }
        }

        return false;
    }

    /**
     * Applies the same rules as hasPhotoFile to the primary video.
     */
    public static boolean hasVideoFile(Contact contact) {
        ContactVideo video = contact.getPrimaryVideo();
        if (video != null) {
            String path = null;
            switch (contact.getSource()) {
                case drm:
                case user:
                    if (video.getFilePath() != null) {
                        path = video.getFilePath();
                        return path != null && new File(path).exists();
                    }
                    break;
                case asset:
                    return true;
            }
        }

        return false;
    }

    /**
     * Synchronous version of showPhoto. A user or drm contact whose file is missing or cannot be
     * decoded gets altResId, or R.drawable.userprofile when altResId is -1. A null or GONE view is
     * left alone.
     */
    public static void applyPhoto(Context main, ImageView profileView, int altResId, Contact contact) {
        if (profileView != null && profileView.getVisibility() != View.GONE) {
            int resId = -1;
            ContactPhoto photo = contact.getPrimaryPhoto();
            try {
                switch (contact.getSource()) {
                    case user:
                    case drm:
                        String path = null;
                        if (photo != null && photo.getFilePath() != null) {
                            path = photo.getFilePath();
                        }
                        Bitmap bitmap = null;
                        if (path != null && new File(path).exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            bitmap = BitmapFactory.decodeFile(path, options);

                        }
                        if (bitmap != null) {
                            profileView.setImageBitmap(bitmap);
                            return;
                        } else {
                            resId = (altResId == -1) ? R.drawable.userprofile : altResId;
                        }
                        break;
                    case asset:
                        // Asset contacts always show their resolved resource and ignore altResId.
                        resId = ContactDatabaseHelper.resolveProfileImage(main, contact.getPrimaryPhoto());
                        break;
                    default:
                        return;
                }
                profileView.setImageResource(resId);
            } catch (Exception ex) {
                Toast.makeText(main, "Ohhh " + ex.getMessage(), Toast.LENGTH_LONG).show();
                Logger.logException("ContactUtil", "setPhoto", ex);
            }
        }
    }

    /**
     * Runs the load in the background and sets the view when it finishes; null and GONE views are
     * skipped before any task is started.
     */
    public static void showPhoto(Context main, ImageView profileView, int altResId, Contact contact) {
        if (instance == null) {
            instance = new ContactPhotoLoader();
        }

        if (profileView != null && profileView.getVisibility() != View.GONE)
            instance.startPhotoTask(main, profileView, altResId, contact);
    }

    /**
     * Unlike setPhoto, this decodes on the calling thread and falls back to the default profile
     * drawable.
     */
    public static void showPhotoOrDefault(Context main, ImageView profileView, Contact contact){
        applyPhoto(main, profileView, -1, contact);
    }

    void startPhotoTask(Context context, ImageView profileView, int altResId, Contact contact) {
        PhotoLoadTask loadTask = new PhotoLoadTask(context, profileView, altResId);
        // Only the first contact passed to execute is used by doInBackground.
        loadTask.execute(contact);
    }

    class PhotoLoadTask extends AsyncTask<Contact, Void, Bitmap> {
        /**
         * Held weakly so the task does not keep a view alive; if the view is collected first, the
         * result is dropped.
         */
        private final WeakReference<ImageView> viewRef;
        private Contact contact;
        private Context context;
        /**
         * -1 means no placeholder: with no bitmap, onPostExecute leaves the view unchanged.
         */
        private int placeholderRes = -1;
        // A failure in doInBackground, shown by onPostExecute on the UI thread.
        private Exception error;

        public PhotoLoadTask(Context context, ImageView profileView, int altRes) {
            viewRef = new WeakReference<>(profileView);
            this.context = context;
            placeholderRes = altRes;
        }


        @Override
        protected Bitmap doInBackground(Contact... contacts) {
            Bitmap bitmap = null;
            // Kept in a field because onPostExecute needs the contact's source and, for assets,
            // its photo.
            contact = contacts[0];
            try {
                switch (contact.getSource()) {
                    case user:
                    case drm:
                        ContactPhoto photo = contact.getPrimaryPhoto();
                        String path = null;
                        // Prefers the stored thumbnail path; the full file path is used only to
                        // build a thumbnail when none is recorded.
                        if (photo != null && photo.getThumbPath() != null) {
                            path = photo.getThumbPath();
                        }
                        // No thumbnail yet: build one from the full image and store its path.
                        if (photo != null && path == null && photo.getFilePath() != null) {
                            Uri filePath = Uri.parse(photo.getFilePath());
                            bitmap = ImageUtils.decodeSampledUri(context, filePath, 400);

                            // The thumbnail is named after the photo's remote URI with a "tmb"
                            // suffix, and its path is stored on the photo and saved with the
                            // contact, so later loads take the thumbnail branch.
                            File file = new File(ContactDatabaseHelper.getStorageDir(context) + File.separator + photo.getRemoteUri() + "tmb" + ".jpg");
                            FileUtil.saveBitmap(bitmap, file);
                            photo.setThumbPath(file.getAbsolutePath());
                            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context);
                            dbHelper.saveContact(contact, contact.getSource());
                            dbHelper.close();
                        }
                        // Skipped when a thumbnail was just built, because that bitmap is already
                        // in memory.
                        if (bitmap == null && path != null && new File(path).exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Paths without "tmb" are full images and are halved in each
                            // dimension; thumbnails are decoded at their stored size.
                            if (path.indexOf("tmb") == -1)
                                options.inSampleSize = 2;
                            bitmap = BitmapFactory.decodeFile(path, options);
                        }
                        break;
                    case asset:
                        // Nothing is decoded in the background for assets; onPostExecute sets
                        // their resource on the UI thread.
                        break;
                }
            } catch (Exception ex) {
                error = ex;
                Logger.logException("ContactUtil", "setPhoto", ex);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The error toast is shown first; the view is still updated, using the placeholder if
            // one was given.
            if (error != null) {
                Toast.makeText(context, "Ohhh " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (viewRef != null) {
                final ImageView profileView = viewRef.get();
                if (profileView != null) {
                    int resId = -1;
                    try {
                        switch (contact.getSource()) {
                            case user:
                            case drm:
                                if (bitmap != null) {
                                    profileView.setImageBitmap(bitmap);
                                    return;
                                } else if (placeholderRes == -1) {
                                    return;
                                }
                                resId = placeholderRes;
                                break;
                            case asset:
                                // Resolved here rather than in doInBackground because
                                // setImageResource has to run on the UI thread anyway.
                                resId = ContactDatabaseHelper.resolveProfileImage(context, contact.getPrimaryPhoto());
                                break;
                            default:
                                return;
                        }
                        profileView.setImageResource(resId);
                    } catch (Exception ex) {
                        Toast.makeText(context, "Ohhh " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        Logger.logException("ContactUtil", "setPhoto", ex);
                    }

                }
            }
        }

    }
}
