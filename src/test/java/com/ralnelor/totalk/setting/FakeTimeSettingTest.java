/*
 * Robolectric tests of the fake-call settings screen, which every test reaches the same way
 * through openSettingsFromRow: a fresh MainActivity is set up, a contact-list row is tapped, and
 * the intent from that tap starts FakeTimeSettingActivity. Each test then drives one part of the
 * screen (the SeekArc dial, the voice and video call buttons, the theme grid or the options menu).
 * It checks what the screen started, stored through ContactDatabaseHelper, or deleted. Row 6 shows
 * the contact "Unknown", and row 7 exists only after saveUserContact adds the contact "Zoe".
 */
package com.ralnelor.totalk.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.MainActivity;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact.ContactCRUDActivity;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.incoming.IncomingCallActivity;

import net.hiddenscreen.views.SeekArc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.ralnelor.totalk.contactlist.ContactListFragmentTest.saveUserContact;
import static com.ralnelor.totalk.contactlist.ContactListFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fake-call settings screen, opened from the contact list. */
public class FakeTimeSettingTest extends AppTestCase {
    /**
     * List position of the "Unknown" contact; the first test checks that this row shows that name
     * and the number 6969696969.
     */
    private static final int UNKNOWN_ROW = 6;

    @Test
    public void showsContactAndCallButtonsStoreDelayGoHomeAndRing() throws Exception {
        FakeTimeSettingActivity activity = openSettingsFromRow(UNKNOWN_ROW);
        assertEquals("Unknown", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("6969696969", ((TextView) activity.findViewById(R.id.textViewPhoneNumber)).getText().toString());

        ((SeekArc) activity.findViewById(R.id.seekArc)).setProgress(0);
        // Each media type has its own button, voice to viewVoiceCall and every other type to
        // viewVideoCall, so one pass per enum value covers both buttons.
        for (ContactDatabaseHelper.MediaType type : ContactDatabaseHelper.MediaType.values()) {
            activity.findViewById(type == ContactDatabaseHelper.MediaType.voice ? R.id.viewVoiceCall : R.id.viewVideoCall)
                    .performClick();
            // The dial was set to 0 just above, so the delay stored by the click is 0 and the call
            // is due at once.
            assertEquals(0, ContactDatabaseHelper.getTimeLimit(app));
            Intent home = null;
            Intent ring = null;
            // The home and ring intents may arrive after the click returns and in either order, so
            // this polls up to 100 times at 20 ms, about 2 seconds, and stops once both are seen.
            for (int i = 0; i < 100 && (home == null || ring == null); i++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(20);
                } else if (next.hasCategory(Intent.CATEGORY_HOME)) {
                    home = next;
                } else {
                    // Any started intent without the home category is taken as the ring, and the
                    // asserts below check its target and extra.
                    ring = next;
                }
            }
            idle();
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertNotNull(ring);
            assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
            // The call type travels as the enum's toString in the "FakeCallType" extra.
            assertEquals(type.toString(), ring.getStringExtra("FakeCallType"));
        }
    }

    @Test
    public void dialLabelShowsNowSecondsAndMinutes() {
        FakeTimeSettingActivity activity = openSettingsFromRow(UNKNOWN_ROW);
        SeekArc dial = activity.findViewById(R.id.seekArc);
        TextView label = activity.findViewById(R.id.seekArcProgress);
        // Pairs by index: 0 gives "NOW", 1 the singular "1sec", 45 the plural "45secs", and 65 = 1
        // minute 5 seconds gives "1:05min" with the seconds padded to two digits.
        int[] seconds = {0, 1, 45, 65};
        String[] labels = {"NOW", "1sec", "45secs", "1:05min"};
        for (int i = 0; i < seconds.length; i++) {
            dial.setProgress(seconds[i]);
            assertEquals(labels[i], label.getText().toString());
        }
    }

    @Test
    public void themeGridMarksContactThemeAndTapSavesAnother() {
        FakeTimeSettingActivity activity = openSettingsFromRow(UNKNOWN_ROW);
        GridView grid = activity.findViewById(R.id.gridViewAppTheme);
        // Before any tap, theme 0 is marked for "Unknown" and theme 1 is not.
        assertTrue(themeSelected(grid, 0));
        assertFalse(themeSelected(grid, 1));

        // Tapping position 1 both saves "Line" as the contact's theme and moves the selection mark
        // from item 0 to item 1.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("Line", contactNamed("Unknown").getTheme());
        assertFalse(themeSelected(grid, 0));
        assertTrue(themeSelected(grid, 1));
    }

    @Test
    public void menuEditsAssetContactsAndDeletesUserContactsAfterConfirm() throws Exception {
        FakeTimeSettingActivity asset = openSettingsFromRow(UNKNOWN_ROW);
        Menu menu = new RoboMenu(asset);
        asset.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_edit_contact));
        // Row 6 offers edit but no delete, while row 7 below offers delete.
        assertNull(menu.findItem(R.id.action_delete_contact));
        shadowOf(asset).clickMenuItem(R.id.action_edit_contact);
        Intent editor = shadowOf(asset).getNextStartedActivity();
        assertEquals(ContactCRUDActivity.class.getName(), editor.getComponent().getClassName());
        // The up button (android.R.id.home) finishes the screen.
        shadowOf(asset).clickMenuItem(android.R.id.home);
        assertTrue(asset.isFinishing());

        // An empty file in the storage dir stands as Zoe's video, so the test can show that
        // deleting the contact deletes the file too.
        File video = new File(ContactDatabaseHelper.getStorageDir(app), "zoe.mp4");
        assertTrue(video.createNewFile());
        saveUserContact(app, "Zoe", video);
        FakeTimeSettingActivity user = openSettingsFromRow(7);
        menu = new RoboMenu(user);
        user.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_edit_contact));
        shadowOf(user).clickMenuItem(R.id.action_delete_contact);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Zoe", shadowOf(confirm).getTitle().toString());
        // The dialog's neutral button is the one that confirms the deletion.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(user.isFinishing());
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        // Zoe's row was the eighth contact, at index 7, so after the delete seven remain.
        assertEquals(7, db.getContacts((String) null).size());
        db.close();
        // The file may be removed after the screen finishes, so this polls for up to about 2
        // seconds before the final check.
        for (int i = 0; i < 100 && video.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(video.exists());
    }

    /** Taps the row in a fresh MainActivity and starts the settings screen from the intent it sends. */
    private FakeTimeSettingActivity openSettingsFromRow(int row) {
        // setup() takes the activity through create, start and resume, and the idle lets the list
        // fill before a row is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent intent = tap(main, row);
        // Robolectric records started intents without launching them, so the intent from the tap
        // is used to build the settings activity by hand.
        FakeTimeSettingActivity activity = Robolectric.buildActivity(FakeTimeSettingActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Asks the adapter for a new item view (convertView null) and reads its icon's selected state,
     * so the result follows the adapter's current choice rather than any view already on screen.
     */
    private static boolean themeSelected(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.imageViewAppThemeIcon).isSelected();
    }
}
