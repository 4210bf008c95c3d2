/*
 * Starts the real app through MainActivity and checks everything the start does. It seeds the
 * bundled contacts, lists them, makes the storage folder, sends the main screen to analytics, asks
 * for permissions, and swaps screens from the bottom navigation. A second test recreates the
 * activity and counts the fragments in the main container, so that a restored screen is not
 * stacked under a new one.
 */
package com.ralnelor.totalk;

import android.Manifest;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start through MainApplication and MainActivity. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void startSeedsContactsListsThemAsksPermissionsAndNavigates() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        ListAdapter list = ((ListView) activity.findViewById(R.id.listViewContacts)).getAdapter();
        List<String> names = new ArrayList<>();
        // The adapter's last item is null, not a contact, so the loop stops one short of getCount.
        for (int i = 0; i < list.getCount() - 1; i++) {
            names.add(((Contact) list.getItem(i)).getName());
        }
        assertEquals(List.of("Emma", "Grace", "Jess", "Maki", "Minah", "Mririan", "Unknown"), names);
        assertNull(list.getItem(list.getCount() - 1));
        // All bundled asset contacts are stored once the start is done.
        assertTrue(new ContactDatabaseHelper(app).hasAllAssetContacts());
        File storage = new File(Environment.getExternalStorageDirectory(), ".videocall");
        // The folder may be created off the main thread, so this polls up to 50 times 20 ms, about
        // one second, before the check.
        for (int i = 0; i < 50 && !storage.isDirectory(); i++) {
            Thread.sleep(20);
        }
        assertTrue(storage.isDirectory());

        List<Map<String, String>> hits = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerName.APP).getHits();
        // The most recent hit carries the main screen's analytics name.
        assertEquals(app.getString(R.string.analytic_screen_main), hits.get(hits.size() - 1).get("&cd"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One request with code 7 asks for camera and storage together, in that order.
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.setSelectedItemId(R.id.navigation_about);
        idle();
        // Each screen replaces the last one under the same tag, "fragmentMain", so the lookup
        // always finds the current screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentMain") instanceof AboutAppFragment);
        navigation.setSelectedItemId(R.id.navigation_appads);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentMain") instanceof VideoGalleryFragment);
    }

    @Test
    public void recreatedActivityKeepsOneScreenInItsContainer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_about);
        idle();
        // Recreation destroys and restores the activity; a restored fragment plus a newly added
        // one would make two in the container.
        controller.recreate();
        idle();
        List<Fragment> screens = new ArrayList<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.fragmentMain) {
                screens.add(fragment);
            }
        }
        // Exactly one fragment is left in the container, and it is still the About screen chosen
        // before the recreation.
        assertEquals(1, screens.size());
        assertTrue(screens.get(0) instanceof AboutAppFragment);
    }
}
