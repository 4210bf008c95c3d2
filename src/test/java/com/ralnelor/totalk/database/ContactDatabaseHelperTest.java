/*
 * Tests ContactDatabaseHelper on the application's own store. The store starts with seven asset
 * contacts, and the one with uid "1" is active. A fresh helper is opened before each test and
 * closed after it. The tests cover insert versus update on save and keeping one favourite. They
 * also cover filtering by source, the clamped time limit and the ads counter, refusal of other
 * contexts, and deletion of contacts and unreferenced files. File deletion finishes
 * asynchronously, so those checks poll.
 */
package com.ralnelor.totalk.database;

import android.content.ContextWrapper;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.database.ContactDatabaseHelper.ContactSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules of the contact store, on the real application with its seeded contacts. */
public class ContactDatabaseHelperTest extends AppTestCase {
    /**
     * Assigned in openStore and closed in closeStore, so each test uses its own connection.
     */
    private ContactDatabaseHelper db;

    @Before
    public void openStore() {
        db = new ContactDatabaseHelper(app);
    }

    @After
    public void closeStore() {
        db.close();
    }

    /**
     * A user contact with no media, identified only by the given uid.
     */
    private Contact userContact(String uid, String name) {
        Contact contact = new Contact();
        contact.setUid(uid);
        contact.setName(name);
        contact.setNumber("1");
        contact.setSource(ContactSource.user);
        return contact;
    }

    @Test
    public void saveInsertsOnceThenUpdatesAndKeepsOneFavourite() {
        // The seeded contact with uid "1" is the active one.
        assertEquals("1", db.getActiveContact().getUid());
        assertTrue(db.getActiveContact().isFavorite());

        Contact zoe = userContact("u1", "Zoe");
        zoe.setFavorite(true);
        // The first save inserts and returns a positive value. Saving the same uid again updates
        // it and returns 1 for one row.
        assertTrue(db.saveContact(zoe, ContactSource.user) > 0);
        zoe.setName("Zoey");
        assertEquals(1, db.saveContact(zoe, ContactSource.user));
        // Seven seeded contacts plus Zoey give 8 in the unfiltered list.
        assertEquals(8, db.getContacts((String) null).size());
        assertEquals("Zoey", db.getActiveContact().getName());

        // Saving the asset Maki as favourite makes it active and clears Zoey's flag, so only one
        // contact is ever the favourite.
        Contact maki = contactNamed("Maki");
        maki.setFavorite(true);
        db.saveContact(maki, ContactSource.asset);
        assertEquals("Maki", db.getActiveContact().getName());
        assertFalse(contactNamed("Zoey").isFavorite());
    }

    @Test
    public void seedingAndSavingLeaveNoCursorOpen() {
        db.saveContact(userContact("u4", "Xu"), ContactSource.user);
        // ShadowCloseGuard collects resources that were dropped without being closed. No entry may
        // mention Cursor after seeding and a save.
        String open = ShadowCloseGuard.getErrors().toString();
        assertFalse(open, open.contains("Cursor"));
    }

    @Test
    public void getContactsFiltersBySourceAndFlagsADefaultOnlyUnfiltered() {
        db.saveContact(userContact("u2", "Yan"), ContactSource.user);
        // A source filter returns only that source: one user contact, the seven assets, and
        // nothing for drm.
        List<Contact> users = db.getContacts(ContactSource.user, null);
        assertEquals(1, users.size());
        assertEquals("Yan", users.get(0).getName());
        assertFalse(users.get(0).isFavorite());
        assertEquals(7, db.getContacts(ContactSource.asset, null).size());
        assertEquals(0, db.getContacts(ContactSource.drm, null).size());
        // Only the unfiltered list marks its first entry as favourite; the second is not marked.
        assertTrue(db.getContacts((String) null).get(0).isFavorite());
        assertFalse(db.getContacts((String) null).get(1).isFavorite());
    }

    @Test
    public void delayIsClampedAndAdsCountAddsAbsoluteValues() {
        // A value of -5 clamps to 0 and 2,000,000 clamps to 1,800,000 (30 minutes in
        // milliseconds). A value of 45,000 is stored unchanged.
        ContactDatabaseHelper.setTimeLimit(app, -5);
        assertEquals(0, ContactDatabaseHelper.getTimeLimit(app));
        ContactDatabaseHelper.setTimeLimit(app, 2_000_000);
        assertEquals(30 * 60 * 1000, ContactDatabaseHelper.getTimeLimit(app));
        ContactDatabaseHelper.setTimeLimit(app, 45_000);
        assertEquals(45_000, ContactDatabaseHelper.getTimeLimit(app));

        // Absolute values are added: 0 + 3 = 3, then 3 + |-2| = 5, and the stored count reads back
        // as 5.
        assertEquals(3, ContactDatabaseHelper.addAdsCount(app, 3));
        assertEquals(5, ContactDatabaseHelper.addAdsCount(app, -2));
        assertEquals(5, ContactDatabaseHelper.getAdsCount(app));
    }

    @Test
    public void onlyTheMainActivityOrApplicationMayOpenTheStore() {
        // A ContextWrapper around the application is not accepted. Both the constructor and
        // refreshAssetContacts throw IllegalAccessError for it.
        ContextWrapper other = new ContextWrapper(app);
        assertThrows(IllegalAccessError.class, () -> new ContactDatabaseHelper(other));
        assertThrows(IllegalAccessError.class, () -> db.refreshAssetContacts(other));
    }

    @Test
    public void deleteContactAndCleanUpFilesNoContactUses() throws Exception {
        // Two files in storage; only used.jpg is referenced, by the saved contact's photo.
        File storage = new File(ContactDatabaseHelper.getStorageDir(app));
        File used = new File(storage, "used.jpg");
        File unused = new File(storage, "unused.jpg");
        assertTrue(used.createNewFile() && unused.createNewFile());
        Contact zoe = userContact("u3", "Zoe");
        ContactPhoto photo = new ContactPhoto();
        photo.setUid("p3");
        photo.setFilePath(used.getAbsolutePath());
        zoe.addPhoto(photo);
        db.saveContact(zoe, ContactSource.user);

        // Deletion happens in the background, so the test polls for the unused file to go. It then
        // waits 200 ms more before checking that the referenced file is still there.
        db.deleteUnusedFiles();
        waitUntilGone(unused);
        Thread.sleep(200);
        assertTrue(used.exists());

        // Deleting the contact removes one row and leaves the seven seeded ones. Its photo file
        // then has no user and is removed on the next cleanup.
        assertEquals(1, db.deleteContact(zoe));
        assertEquals(7, db.getContacts((String) null).size());
        db.deleteUnusedFiles();
        waitUntilGone(used);
    }

    /**
     * Polls at most 100 times, 20 ms apart, for about 2 seconds before failing with the file's
     * name.
     */
    private static void waitUntilGone(File file) throws InterruptedException {
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(file.getName(), file.exists());
    }
}
