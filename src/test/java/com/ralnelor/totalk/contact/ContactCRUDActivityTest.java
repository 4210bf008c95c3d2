/*
 * Tests the contact editor as the app starts it, with the photo and video pickers answered from
 * TestFiles, a content provider over the cache folder. The pick helper checks the GET_CONTENT
 * intent, feeds a URI back as the result and drains the looper, and save checks that Save finishes
 * with RESULT_OK. The tests cover storing a new contact with a scaled photo, a thumbnail and a
 * copied video, and refusing videos of the wrong type or size. They also check that a bundled
 * contact is rewritten only when edited, and that a photo failing to load in the background is
 * reported on the UI thread.
 */
package com.ralnelor.totalk.contact;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.MainActivity;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.telephony.TelephonyUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact editor as the app starts it, with a picker answered from a test provider. */
public class ContactCRUDActivityTest extends AppTestCase {
    private static final String FILES = "com.ralnelor.totalk.test.files";

    /** Serves the files of the app's cache folder under content://FILES/name. */
    public static class TestFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Always opens read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type comes from the extension alone, so .mp4 gives video/mp4, .txt gives
            // text/plain, and an unknown extension gives null.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection and selection and returns one row with only the file's length
            // under SIZE.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).length()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert returns null, and update and delete change nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void serveFiles() {
        // Registers the provider before each test so that the picker URIs resolve.
        Robolectric.setupContentProvider(TestFiles.class, FILES);
    }

    private Uri testFile(String name, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getCacheDir(), name), "rw")) {
            // setLength gives a file of exactly this size with no chosen content, since only its
            // length and name matter here; 200 * 1024 is 204800 bytes.
            file.setLength(size);
        }
        return Uri.parse("content://" + FILES + "/" + name);
    }

    private ContactCRUDActivity openNewContactEditor() {
        // Goes through MainActivity.openNewContact so that the editor receives the same intent the
        // app starts for a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openNewContact();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ContactCRUDActivity.class, intent).setup().get();
    }

    private static void pick(Activity editor, int viewId, String type, Uri uri) {
        editor.findViewById(viewId).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        // Returns the picked URI as the result's data; idling then runs the work the editor posts
        // to handle it.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Decodes the stored image and reports its size as width x height.
     */
    private static String size(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getWidth() + "x" + bitmap.getHeight();
        }
    }

    private static void save(ContactCRUDActivity editor) {
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newContactWithPhotoAndVideoIsStoredWithItsOwnFiles() throws Exception {
        // A 3000x2000 picture, saved as a PNG in the cache folder, to be picked as the photo.
        Bitmap picture = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "photo.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri video = testFile("clip.mp4", 200 * 1024);

        ContactCRUDActivity editor = openNewContactEditor();
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Zoe");
        ((EditText) editor.findViewById(R.id.editTextNumber)).setText("555-0101");
        pick(editor, R.id.imageViewPhoto, "image/*", Uri.parse("content://" + FILES + "/photo.png"));
        // The test expects the copied video to be named storage folder, IMEI, "v", a millisecond
        // time and ".mp4". It therefore registers a 5000 ms duration and a 64x48 frame at
        // 10,000,000 µs for every millisecond in the next 5 s, so that whatever time the copy
        // takes, the retriever finds it.
        String prefix = ContactDatabaseHelper.getStorageDir(app) + File.separator
                + TelephonyUtil.getTelephonyProperty(app, TelephonyUtil.TelephonyProperty.IMEI) + "v";
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        long now = System.currentTimeMillis();
        for (long millis = now; millis < now + 5000; millis++) {
            ShadowMediaMetadataRetriever.addMetadata(prefix + millis + ".mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
            ShadowMediaMetadataRetriever.addFrame(prefix + millis + ".mp4", 10_000_000L, frame);
        }
        pick(editor, R.id.buttonPickVideo, "video/*", video);
        // No toast means the video was accepted.
        assertNull(ShadowToast.getTextOfLatestToast());
        save(editor);

        Contact stored = contactNamed("Zoe");
        assertEquals("555-0101", stored.getNumber());
        ContactPhoto photo = stored.getPrimaryPhoto();
        ContactPhoto videoThumbnail = stored.getPrimaryVideo().getPhoto();
        assertEquals(200 * 1024, new File(stored.getPrimaryVideo().getFilePath()).length());
        // Photo, photo thumbnail and video thumbnail must be three different files, all inside the
        // storage folder.
        Set<String> files = new HashSet<>(List.of(photo.getFilePath(), photo.getThumbPath(), videoThumbnail.getFilePath()));
        assertEquals(3, files.size());
        for (String path : files) {
            assertTrue(path, new File(path).isFile());
            assertTrue(path, path.startsWith(ContactDatabaseHelper.getStorageDir(app)));
        }
        // The 3:2 picture is scaled to 1600 wide, 2000 * 1600 / 3000 = 1066.67, stored as 1067
        // high; the thumbnail is 400 wide, 2000 * 400 / 3000 = 266.67, stored as 267.
        assertEquals("1600x1067", size(photo.getFilePath()));
        assertEquals("400x267", size(photo.getThumbPath()));
        // The video thumbnail keeps the 64x48 frame's size.
        assertEquals("64x48", size(videoThumbnail.getFilePath()));
    }

    @Test
    public void videoOfWrongTypeOrSizeIsRefusedWithAMessage() throws Exception {
        ContactCRUDActivity editor = openNewContactEditor();
        // A .txt file is refused for its type even though its 200 KB size would pass, and a 10 KB
        // .mp4 is refused for being below 100 KB.
        pick(editor, R.id.buttonPickVideo, "video/*", testFile("notes.txt", 200 * 1024));
        assertEquals("Only mp4 or 3gp videos can be used.", ShadowToast.getTextOfLatestToast());
        pick(editor, R.id.buttonPickVideo, "video/*", testFile("small.mp4", 10 * 1024));
        assertEquals("The video must be from 100 KB to 150 MB.", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Yan");
        save(editor);
        // After both refusals the contact is still saved, with no video.
        assertNull(contactNamed("Yan").getPrimaryVideo());
    }

    @Test
    public void bundledContactIsStoredOnlyWhenEdited() throws Exception {
        Intent intent = new Intent(app, ContactCRUDActivity.class).putExtra(Contact.class.getName(), contactNamed("Maki"));
        // The 5 ms pause means any rewrite would get a different updated time, so an equal time
        // proves that an unchanged save stored nothing.
        long updated = contactNamed("Maki").getUpdated();
        Thread.sleep(5);
        save(Robolectric.buildActivity(ContactCRUDActivity.class, intent).setup().get());
        assertEquals(updated, contactNamed("Maki").getUpdated());

        ContactCRUDActivity editor = Robolectric.buildActivity(ContactCRUDActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Makoto");
        save(editor);
        // After the rename, the contact is found under its new name with uid "4" and a new updated
        // time.
        assertEquals("4", contactNamed("Makoto").getUid());
        assertNotEquals(updated, contactNamed("Makoto").getUpdated());
    }

    @Test
    public void photoThatFailsToLoadInTheBackgroundIsReportedOnTheUiThread() throws Exception {
        // A user contact whose photo path points at a file that is never created in the cache
        // folder.
        Contact ann = new Contact();
        ann.setUid("u5");
        ann.setName("Ann");
        ann.setNumber("1");
        ann.setSource(ContactDatabaseHelper.ContactSource.user);
        ContactPhoto photo = new ContactPhoto();
        photo.setUid("p5");
        photo.setFilePath(new File(app.getCacheDir(), "gone.jpg").getAbsolutePath());
        ann.addPhoto(photo);
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        db.saveContact(ann, ContactDatabaseHelper.ContactSource.user);
        db.close();

        // A single worker thread replaces the run-at-once executor, so the photo load really runs
        // in the background. shutdown and awaitTermination wait up to 10 s for it, and idle then
        // runs what it posted to the main looper.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        Robolectric.buildActivity(MainActivity.class).setup();
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        idle();
        // String.valueOf turns a missing toast into "null", so the check fails with an assertion
        // rather than a NullPointerException.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ohhh "));
    }
}
