/*
 * Shared setup and teardown for the app tests, plus helpers to drain the main looper and find a
 * stored contact by name.
 */
package com.ralnelor.totalk;

import android.os.Looper;

import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on the real MainApplication under Robolectric: AsyncTasks run at once, and the
 * storage folder, which the app caches in a static field, is forgotten after each test so that the
 * next test's application makes its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected MainApplication app;

    @Before
    public void setUpApp() {
        // Runs AsyncTask work on the calling thread, so its results, and anything it posts, are in
        // place as soon as the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void forgetStorageDir() throws Exception {
        Field storageDir = ContactDatabaseHelper.class.getDeclaredField("storageDir");
        storageDir.setAccessible(true);
        // The field is static, so the owner passed is null; clearing it makes the next test's
        // application create its storage folder again.
        storageDir.set(null, null);
    }

    /**
     * Runs every task queued on the main looper, including those posted by AsyncTasks that have
     * already run.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored contact with this name. */
    protected Contact contactNamed(String name) {
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        try {
            // The cast to String picks that overload of getContacts. The search is linear and
            // returns the first match, so with duplicate names the earliest one returned wins; if
            // no name matches, an AssertionError is thrown, and the finally block closes the
            // database in both cases.
            for (Contact contact : db.getContacts((String) null)) {
                if (name.equals(contact.getName())) {
                    return contact;
                }
            }
            throw new AssertionError("no contact " + name);
        } finally {
            db.close();
        }
    }
}
