/*
 * Tests taps on MainActivity's contact list, reading the intent each tap starts. With only the
 * seeded contacts, row 6 holds the asset contact Unknown and row 7 opens a new user contact. Once
 * a user contact is saved, row 7 is that contact. Tapping a contact either activates it and opens
 * the settings screen, or sends it to the editor while its video file is missing. The static
 * helpers tap and saveUserContact are public for reuse elsewhere.
 */
package com.ralnelor.totalk.contactlist;

import android.content.Intent;
import android.widget.ListView;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.MainActivity;
import com.ralnelor.totalk.MainApplication;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact.ContactCRUDActivity;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactVideo;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.setting.FakeTimeSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import app.device.DeviceId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taps on the contact list in MainActivity. */
public class ContactListFragmentTest extends AppTestCase {

    @Test
    public void assetTapActivatesContactAndOpensSettingsAndLastRowOpensNewContact() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work so the list is filled before any row is tapped.
        idle();

        // One tap on the asset row both sends the contact to the settings screen and stores it as
        // the active contact.
        Intent settings = tap(activity, 6);
        assertEquals(FakeTimeSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Unknown", ((Contact) settings.getSerializableExtra(Contact.class.getName())).getName());
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        assertEquals("Unknown", db.getActiveContact().getName());
        db.close();

        // Taken before the tap so the timestamp in the new uid can be bounded on both sides.
        long before = System.currentTimeMillis();
        Intent editor = tap(activity, 7);
        assertEquals(ContactCRUDActivity.class.getName(), editor.getComponent().getClassName());
        Contact created = (Contact) editor.getSerializableExtra(Contact.class.getName());
        assertEquals(ContactDatabaseHelper.ContactSource.user, created.getSource());
        // A new contact's uid is the device id, an underscore and the creation time in
        // milliseconds. The suffix is parsed and must fall within the tap's time window.
        String prefix = DeviceId.getInstance(app).getId() + "_";
        assertTrue(created.getUid(), created.getUid().startsWith(prefix));
        long millis = Long.parseLong(created.getUid().substring(prefix.length()));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
    }

    @Test
    public void userContactOpensEditorUntilItsVideoFileExists() throws Exception {
        // The file is not created yet, so the saved contact's video path points at nothing.
        File video = new File(ContactDatabaseHelper.getStorageDir(app), "zoe.mp4");
        Contact zoe = saveUserContact(app, "Zoe", video);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // While the video file is absent, tapping the user contact opens the editor with that
        // contact instead of activating it.
        Intent editor = tap(activity, 7);
        assertEquals(ContactCRUDActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(zoe.getUid(), ((Contact) editor.getSerializableExtra(Contact.class.getName())).getUid());

        // Once the file exists, the same row activates the contact and opens the settings screen.
        assertTrue(video.createNewFile());
        Intent settings = tap(activity, 7);
        assertEquals(FakeTimeSettingActivity.class.getName(), settings.getComponent().getClassName());
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        assertEquals("Zoe", db.getActiveContact().getName());
        db.close();
    }

    /** Taps a row and returns the activity it started. */
    public static Intent tap(MainActivity activity, int position) {
        // Clears intents from earlier taps so the result is this tap's intent, or null if it
        // started nothing.
        shadowOf(activity).clearNextStartedActivities();
        ListView list = activity.findViewById(R.id.listViewContacts);
        // The position is also passed as the row id.
        list.performItemClick(null, position, position);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A user contact whose video is stored at the given path. */
    public static Contact saveUserContact(MainApplication app, String name, File video) {
        // The uid and the video uid are both built from the name, so two calls with the same name
        // give the same uids.
        Contact contact = new Contact();
        contact.setUid("user_" + name);
        contact.setName(name);
        contact.setNumber("555");
        contact.setSource(ContactDatabaseHelper.ContactSource.user);
        ContactVideo contactVideo = new ContactVideo();
        contactVideo.setUid("video_" + name);
        contactVideo.setFilePath(video.getAbsolutePath());
        contact.addVideo(contactVideo);
        // Opens a separate helper on the application and closes it once the contact is written.
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        db.saveContact(contact, ContactDatabaseHelper.ContactSource.user);
        db.close();
        return contact;
    }
}
