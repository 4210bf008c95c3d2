/*
 * Tests for Contact's JSON form. A contact carrying a photo and a video, whose video has its own
 * frame photo, is serialised and then read back from a one-row cursor shaped like a stored row.
 * The two JSON strings are compared exactly. Clones are checked to share nothing with the
 * original. Theme lookup by title goes through the application.
 */
package com.ralnelor.totalk.contact2;

import android.database.MatrixCursor;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.database.ContactDatabaseHelper.ContactSource;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** A contact's JSON round trip through a stored row, its clone, and the theme lookup. */
public class ContactTest extends AppTestCase {

    /**
     * Sets every field, plus one photo and one video with its own frame photo, so the round trip
     * and clone checks reach nested media as well as plain fields.
     */
    private static Contact contactWithMedia() {
        Contact contact = new Contact();
        contact.setUid("u1");
        contact.setName("Zoe");
        contact.setNumber("555");
        contact.setSource(ContactSource.user);
        contact.setCreated(1000);
        contact.setUpdated(2000);
        contact.setLocked(true);
        contact.setThemeName("Line");
        ContactPhoto photo = new ContactPhoto();
        photo.setUid("p1");
        photo.setRemoteUri("remote");
        photo.setFilePath("/s/p1.jpg");
        photo.setThumbPath("/s/p1tmb.jpg");
        photo.setActive(true);
        contact.addPhoto(photo);
        ContactVideo video = new ContactVideo();
        video.setUid("v1");
        video.setMime("mp4");
        video.setFilePath("/s/v1.mp4");
        ContactPhoto frame = new ContactPhoto();
        frame.setUid("v1tmb");
        frame.setFilePath("/s/v1tmb.jpg");
        video.setPhoto(frame);
        contact.addVideo(video);
        return contact;
    }

    /**
     * Uses the store's column names. The cursor is moved to its only row so that a constructor
     * reading the current row finds the values.
     */
    private static MatrixCursor row(String json, int active, long created, long updated) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"contact", "active", "created_date", "updated_date", "source"});
        cursor.addRow(new Object[]{json, active, created, updated, "user"});
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void jsonRoundTripThroughARowKeepsEverything() throws Exception {
        Contact contact = contactWithMedia();
        String json = contact.toJson().toString();

        // The row's active value of 1 makes the read contact the favourite. Its JSON still matches
        // the original exactly, although the row's created value is 500.
        Contact read = new Contact(row(json, 1, 500, 2000));
        assertEquals(json, read.toJson().toString());
        assertTrue(read.isFavorite());

        // With active 0 the favourite flag is cleared, and the getters return the row's dates,
        // 5000 and 6000, rather than the JSON's 1000 and 2000.
        Contact later = new Contact(row(json, 0, 5000, 6000));
        assertFalse(later.isFavorite());
        assertEquals(5000, later.getCreated());
        assertEquals(6000, later.getUpdated());

        // The test expects a JSON that carries its own active key, inserted before uid, to be
        // rejected with IllegalArgumentException.
        String withActive = json.replace("{\"uid\":\"u1\"", "{\"active\":1,\"uid\":\"u1\"");
        assertThrows(IllegalArgumentException.class, () -> new Contact(row(withActive, 1, 0, 0)));
    }

    @Test
    public void cloneCopiesEverythingAndMediaEditsLeaveTheOriginal() {
        Contact contact = contactWithMedia();
        String json = contact.toJson().toString();
        Contact clone = contact.clone();
        assertEquals(json, clone.toJson().toString());

        // Edits to the clone's name, primary photo, primary video, that video's frame and photo
        // list must all leave the original's JSON unchanged.
        clone.setName("Other");
        clone.getPrimaryPhoto().setFilePath("/s/other.jpg");
        clone.getPrimaryVideo().setFilePath("/s/other.mp4");
        clone.getPrimaryVideo().getPhoto().setFilePath("/s/othertmb.jpg");
        clone.addPhoto(new ContactPhoto());
        assertEquals(json, contact.toJson().toString());
    }

    @Test
    public void cloneKeepsCountAndMediaWithoutUidsAndClearedMediaStaysUsable() {
        // A count of 3 and media without uids must also survive cloning unchanged.
        Contact contact = new Contact();
        contact.setCount(3);
        contact.addPhoto(new ContactPhoto());
        ContactVideo video = new ContactVideo();
        video.setPhoto(new ContactPhoto());
        contact.addVideo(video);
        assertEquals(contact.toJson().toString(), contact.clone().toJson().toString());

        contact.clearVideos();
        contact.clearPhotos();
        assertNull(contact.getPrimaryVideo());
        assertNull(contact.getPrimaryPhoto());
        // The emptied contact keeps count 3 and empty video and photo arrays, with locked false
        // and themeApp Messenger filled in.
        assertEquals("{\"count\":3,\"locked\":false,\"video\":[],\"photo\":[],\"themeApp\":\"Messenger\"}",
                contact.clone().toJson().toString());
    }

    @Test
    public void themeIsFoundByTitleIgnoringCaseAndSpacesElseTheFirst() {
        Contact contact = new Contact();
        // Lowercase with surrounding spaces still finds WeChat. The unknown name Nope falls back
        // to Messenger, which the test's name calls the first theme.
        contact.setThemeName("  wechat ");
        assertEquals("WeChat", app.findThemeByTitle(contact).theme);
        contact.setThemeName("Nope");
        assertEquals("Messenger", app.findThemeByTitle(contact).theme);
    }
}
