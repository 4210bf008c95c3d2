/*
 * Stores contacts in a local SQLite database and a few settings in the default shared preferences.
 * Each contact is one row keyed by uid, holding the contact as JSON, a source tag and an active
 * flag. saveContact inserts or updates a row and, for a favorite, clears the flag on every other
 * row; getContacts and getActiveContact rebuild Contact objects from rows. seedAssetContacts
 * creates seven bundled contacts whose media insertAssetContact binds by index, and
 * hasAllAssetContacts checks that seven are stored. deleteUnusedFiles removes files in the storage
 * directory that no stored contact references.
 */
package com.ralnelor.totalk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnelor.totalk.MainActivity;
import com.ralnelor.totalk.MainApplication;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.contact2.ContactVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactDatabaseHelper extends BaseDatabaseHelper
{
    public static enum MediaType {voice, video}

    /**
     * Constant names double as SQL table names through toString(), so renaming one renames the
     * table that onCreate creates and that every query here uses.
     */
    enum TableName
    {contact, calllog}

    /**
     * Stored as text in the source column; getContacts and hasAllAssetContacts filter on this same
     * string.
     */
    public static enum ContactSource
    {drm, asset, user}
    ;

    /**
     * Preference keys shared by the static getters and setters below.
     */
    private static final String KEY_ADS_COUNT = "pref_ads_count";
    private static final String KEY_TIME = "pref_time";
    /**
     * Cached result of getStorageDir, computed once per process and reused by every later call
     * that finds it non-null.
     */
    static String storageDir;

    /**
     * Database name and version come from string resources, and the version string must parse as
     * an integer or construction throws NumberFormatException. The caller check runs after the
     * parent constructor, so a rejected context fails only after the helper object exists.
     */
    public ContactDatabaseHelper(Context context)
    {
        super(context, context.getString(R.string.app_db_name), Integer.parseInt(context.getString(R.string.app_db_version)));
        checkCaller(context);
    }

    /**
     * Accepts only a MainActivity or MainApplication context; any other context is logged and
     * rejected with IllegalAccessError.
     */
    void checkCaller(Context context)
    {
        if (
                !(context instanceof MainActivity)
                        & !(context instanceof MainApplication)
                )
        {
            Log.e("DatabaseHelper", "Not call from Main " + context.toString());
            throw new IllegalAccessError("");
        }
    }

    /**
     * Writes through the context kept by the base class; commit() writes synchronously before
     * returning.
     */
    public void setLearnSwitch(boolean keyswitch)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_is_learn_switch_apptheme", keyswitch).commit();
    }

    /**
     * Adds the magnitude of addValue to the stored count, treating a negative stored count as
     * zero, and returns the new total. Example: stored -3 and addValue -2 gives 0 + 2 = 2.
     */
    public static int addAdsCount(Context context, int addValue)
    {
        int count = getAdsCount(context);
        if (count < 0)
        {
            count = 0;
        }
        count = count + Math.abs(addValue);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_ADS_COUNT, count).commit();
        return count;
    }

    /**
     * Returns 0 until addAdsCount has stored a value.
     */
    public static int getAdsCount(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_ADS_COUNT, 0);
    }

    public static int resolveProfileImage(Context context, ContactPhoto photo)
    {
        return photo.resolveProfileImage(context);
    }

    /**
     * Replaces the contact's photos and videos with exactly one bundled photo and one bundled
     * video chosen by i, which must be 1 to 7. Any other i leaves the contact untouched and throws
     * IllegalArgumentException, because both locals stay null.
     */
    private void insertAssetContact(Contact contact, int i)
    {
        ContactPhoto contactPhoto = null;
        ContactVideo contactVideo = null;
        switch (i)
        {
            case 1:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("1");
                contactPhoto.setRaw(R.drawable.contact_1);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("12");
                contactVideo.setRaw(R.raw.vid_1_2);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
            case 2:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("2");
                contactPhoto.setRaw(R.drawable.contact_2);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("2");
                contactVideo.setRaw(R.raw.vid_2_minah);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
            case 3:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("3");
                contactPhoto.setRaw(R.drawable.contact_3);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("3");
                contactVideo.setRaw(R.raw.vid_3_horror);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
            case 4:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("4");
                contactPhoto.setRaw(R.drawable.contact_4);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("4");
                contactVideo.setRaw(R.raw.vid_4_maki);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
            case 5:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("5");
                contactPhoto.setRaw(R.drawable.contact_5);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("5");
                contactVideo.setRaw(R.raw.vid_5_jess);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
            case 6:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("6");
                contactPhoto.setRaw(R.drawable.contact_6g);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("6");
                contactVideo.setRaw(R.raw.vid_6_grace);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
            case 7:
                contactPhoto = new ContactPhoto();
                contactPhoto.setUid("7");
                contactPhoto.setRaw(R.drawable.contact_7e);
                contact.clearPhotos();
                contact.addPhoto(contactPhoto);
                contactVideo = new ContactVideo();
                contactVideo.setUid("7");
                contactVideo.setRaw(R.raw.vid_7_emma);
                contact.clearVideos();
                contact.addVideo(contactVideo);
                break;
        }
        if (contactPhoto == null || contactVideo == null)
        {
            throw new IllegalArgumentException("not support asset " + i);
        }
    }

    /**
     * Clamps time into 0..1,800,000 (30 * 60 * 1000) before storing; for example 2,000,000 is
     * stored as 1,800,000 and -10 as 0.
     */
    public static void setTimeLimit(Context context, int time)
    {
        if (time < 0)
        {
            time = 0;
        }
        else if (time > 30 * 60 * 1000)
        {
            time = 30 * 60 * 1000;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_TIME, time).commit();
    }

    public static int getTimeLimit(Context context)
    {
        // Returns 5 when nothing has been stored, a value that also lies inside setTimeLimit's
        // range.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TIME, 5);
    }

    /**
     * Computes the directory once and caches it; later calls return the cached string even if the
     * directory has since been removed.
     */
    public static final String getStorageDir(Context context)
    {
        if (storageDir == null)
        {
            try
            {
                // Concatenating with an empty string turns a null RELEASE into "null" instead of
                // throwing; any release string containing 4.4, such as 4.4.2, takes the
                // package-specific path under Android/data.
                if (("" + Build.VERSION.RELEASE).toLowerCase().contains("4.4"))
                {
                    storageDir = Environment.getExternalStorageDirectory() + File.separator + "/Android/data/" + context.getPackageName() + File.separator
                            + ".videocall";
                }
                else
                {
                    storageDir = Environment.getExternalStorageDirectory() + File.separator + ".videocall";
                }

                // The mkdirs() result is not checked, so the path is returned even when the
                // directory could not be created.
                File file = new File(storageDir);
                if (!file.exists())
                {
                    file.mkdirs();
                }
            }
            catch (Exception e)
            {
                // If the exception came before storageDir was assigned, it stays null, this call
                // returns null and the next call tries again.
                Log.e("FAKETIME", "write dirs failed", e);
            }
        }
        return storageDir;
    }


    /**
     * Reattaches bundled media to every stored asset contact, using its uid as the index for
     * insertAssetContact, then saves it back. A uid that is not an integer throws
     * NumberFormatException, and one outside 1 to 7 throws IllegalArgumentException, ending the
     * loop with earlier contacts already saved.
     */
    public void refreshAssetContacts(Context context)
    {
        checkCaller(context);
        for (Contact contact : getContacts(ContactSource.asset, null))
        {
            int cid = Integer.parseInt(contact.getUid());
            insertAssetContact(contact, cid);
            saveContact(contact, ContactSource.asset);
        }
    }

    /**
     * Builds the seven bundled contacts with uids 1 to 7 and saves each. Because saveContact
     * updates a row whose uid already exists, running this again rewrites those rows and keeps
     * their created_date. None is marked favorite, so no save here clears another row's active
     * flag.
     */
    public void seedAssetContacts(Context context)
    {
        checkCaller(context);

        Contact contact = new Contact();
        contact.setUid("1");
        contact.setLocked(false);
        contact.setLocked(true);
        contact.setSource(ContactSource.asset);
        contact.setName("Mririan");
        contact.setNumber("+0-000-0000-01");
        insertAssetContact(contact, 1);
        saveContact(contact, ContactSource.asset);

        contact = new Contact();
        contact.setUid("2");
        contact.setLocked(false);
        contact.setLocked(false);
        contact.setSource(ContactSource.asset);
        contact.setName("Minah");
        contact.setNumber("");
        insertAssetContact(contact, 2);
        saveContact(contact, ContactSource.asset);

        contact = new Contact();
        contact.setUid("3");
        contact.setSource(ContactSource.asset);
        contact.setFavorite(false);
        contact.setLocked(false);
        contact.setName("Unknown");
        contact.setNumber("6969696969");
        insertAssetContact(contact, 3);
        saveContact(contact, ContactSource.asset);


        contact = new Contact();
        contact.setUid("4");
        contact.setSource(ContactSource.asset);
        contact.setFavorite(false);
        contact.setLocked(false);
        contact.setName("Maki");
        contact.setNumber("");
        insertAssetContact(contact, 4);
        saveContact(contact, ContactSource.asset);

        contact = new Contact();
        contact.setUid("5");
        contact.setSource(ContactSource.asset);
        contact.setFavorite(false);
        contact.setName("Jess");
        contact.setNumber("");
        insertAssetContact(contact, 5);
        saveContact(contact, ContactSource.asset);

        contact = new Contact();
        contact.setUid("6");
        contact.setSource(ContactSource.asset);
        contact.setFavorite(false);
        contact.setLocked(true);
        contact.setName("Grace");
        contact.setNumber("");
        insertAssetContact(contact, 6);
        saveContact(contact, ContactSource.asset);

        contact = new Contact();
        contact.setUid("7");
        contact.setSource(ContactSource.asset);
        contact.setFavorite(false);
        contact.setLocked(true);
        contact.setName("Emma");
        contact.setNumber("");
        insertAssetContact(contact, 7);
        saveContact(contact, ContactSource.asset);


        // Logs the stored asset count as a check that all seven saves landed.
        Log.d("FAKETIME:DB", "inserted asset contact= " + getContacts(ContactSource.asset, null).size());

    }

    /**
     * True only when exactly seven rows carry the asset source. No matching rows or a query error
     * leaves count at 0, and any count other than seven also yields false.
     */
    public boolean hasAllAssetContacts()
    {
        boolean valid = true;

        String qry = "";
        Cursor c = null;
        int count = 0;
        try
        {
            // Grouping by source under a where clause on one source produces at most one row, so
            // the loop reads a single count.
            qry = "select count(uid) as count "
                    + " from "
                    + TableName.contact.toString()
                    + " where source=? "
                    + " group by source";
            c = getReadableDatabase().rawQuery(qry, new String[]{ContactSource.asset.toString()});

            while (c.moveToNext())
            {
                count = c.getInt(c.getColumnIndex("count"));
            }

        }
        catch (Exception e)
        {
            Log.e("FAKETIME:DB", "count asset error using " + qry, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        if (count != 7)
        {
            valid = false;
        }
        return valid;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // uid is the text primary key, the contact column holds the contact's JSON, and active is
        // a 0/1 flag written by saveContact; both dates are written as epoch milliseconds.
        String table = "create table if not exists " +
                TableName.contact.toString()
                + "(uid TEXT PRIMARY KEY NOT NULL, contact TEXT, source TEXT, active INTEGER, created_date DATETIME, updated_date DATETIME)";
        String callLog = "create table if not exists " +
                TableName.calllog.toString()
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, cid INTEGER, cname TEXT, cnumber TEXT, type TEXT, created_date DATETIME)";
        // Failures are only logged, so the database can open without these tables and later
        // queries then fail.
        try
        {
            db.execSQL(table);
            db.execSQL(callLog);
            Log.d("DatabaseHelper", "create table success");
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "create db using " + table + "\n and " +
                    callLog, e);
        }
    }

    /**
     * Empty, so raising the version resource changes no schema and keeps existing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Returns the number of rows removed, 0 or 1 because uid is the primary key.
     */
    public int deleteContact(Contact contact)
    {
        return getWritableDatabase().delete(TableName.contact.toString(), "uid=?", new String[]{contact.getUid()});
    }

    /**
     * Inserts the contact when its uid is new, otherwise updates that row; synchronized so the
     * existence check and the write are not interleaved with another save on this helper. Returns
     * the new row id (or -1 on failure) for an insert, but the count of updated rows for an
     * update.
     */
    public synchronized long saveContact(Contact contact, ContactSource contactSource)
    {
        long ret = -1;
        String msg = "";
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * "
                + " from "
                + TableName.contact.toString()
                + " where uid=?", new String[]{contact.getUid()});
        boolean exists = false;
        // Any matching row marks the uid as present; at most one can exist.
        while (c.moveToNext())
        {
            exists = true;
        }
        c.close();

        ContentValues cv = new ContentValues();
        cv.put("uid", contact.getUid());
        cv.put("contact", contact.toJson().toString());
        cv.put("source", contactSource.toString());
        // The favorite flag is stored as the active column, so favorite and active describe the
        // same row state.
        cv.put("active", contact.isFavorite() ? 1 : 0);
        long millis = System.currentTimeMillis();
        if (!exists)
        {
            cv.put("created_date", millis);
            cv.put("updated_date", millis);
            ret = db.insert(TableName.contact.toString(), null, cv);
            msg += "insert " + ret;
        }
        else
        {
            // created_date is left out on update so the original creation time is kept.
            cv.put("updated_date", millis);

            ret = db.update(TableName.contact.toString(), cv, "uid=?", new String[]{contact.getUid()});
            msg += "update " + ret;
        }

        Log.i("FAKETIME:DB", msg);
        Log.i("FAKETIME:DB", contact.toJson().toString());

        // The values object is reused for the second update, so it is cleared to avoid writing
        // uid, JSON and source into every other row.
        cv.clear();
        cv.put("active", 0);

        // an active contact makes every other contact inactive
        if (contact.isFavorite())
        {
            // Keeps at most one active row: saving a favorite with uid 3 sets active to 0 on every
            // row whose uid is not 3.
            int updated = db.update(TableName.contact.toString(), cv, "uid!=?", new String[]{contact.getUid()});
            Log.i("FAKETIME:DB", updated + " row updated to inactive");
        }
        return ret;
    }


    /**
     * Returns the row flagged active; if several are flagged, the last one read wins.
     */
    public Contact getActiveContact()
    {
        Contact active = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery("select * "
                    + " from "
                    + TableName.contact.toString()
                    + " where active=?", new String[]{"1"});

            while (c.moveToNext())
            {
                active = new Contact(c);
            }
        }
        catch (Exception e)
        {
            Log.e("FAKETIME:DB", "get active contact", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        // With no active row, falls back to the first contact by uid, which getContacts marks
        // favorite only in memory, leaving the database unchanged. An empty table makes get(0)
        // throw IndexOutOfBoundsException.
        if (active == null)
        {
            active = getContacts(null).get(0);
        }
        return active;
    }

    /**
     * Reads contacts, optionally from one source only, sorted by uid. uid is text, so ordering is
     * by string: uid 10 sorts before 2.
     */
    public List<Contact> getContacts(ContactSource contactSource, String order)
    {
        List<Contact> allContact = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String qry = "select * from " + TableName.contact.toString();
        if (contactSource != null)
        {
            qry += " where source=? ";
        }
        qry += " order by uid";
        Cursor c = null;
        try
        {
            // order is appended directly after "order by uid", so it must start with a space or
            // comma, for example " desc" giving "order by uid desc". With no source, null
            // selection args are passed because the query then has no placeholder.
            c = db.rawQuery(qry + (order == null ? "" : order), contactSource == null ? null : new String[]{contactSource.toString()});
            while (c.moveToNext())
            {
                Contact contact = new Contact(c);
                allContact.add(contact);
            }
        }
        catch (Exception e)
        {
            // A failing query or row parse is logged, and the contacts read so far are returned.
            Log.e("FAKETIME:DB", "get all contact: cursor=" + c + " order=" + order, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        boolean hasFavorite = false;
        for (Contact contact : allContact)
        {
            if (contact.isFavorite())
            {
                hasFavorite = true;
            }
        }

        // Only for the unfiltered list, the first contact is flagged favorite when none is; this
        // change is in memory and is not saved.
        if (!hasFavorite && allContact.size() > 0 && contactSource == null) //default for local active
        {
            allContact.get(0).setFavorite(true);
        }

        return allContact;
    }

    /**
     * Covers all sources, with the same sorting and default-favorite rule as the two-argument
     * form.
     */
    public List<Contact> getContacts(String order)
    {
        return getContacts(null, order);
    }


    /**
     * Collects every photo, thumbnail and video path the stored contacts reference, then deletes
     * other files in the storage directory on a new thread and returns without waiting for it.
     */
    public void deleteUnusedFiles()
    {
        // Filled completely before the thread starts and only read by that thread afterwards.
        final HashSet<String> existingFiles = new HashSet<>();

        for (Contact contact : getContacts(null))
        {
            for (ContactPhoto contactPhoto : contact.getPhotos())
            {

                String path = contactPhoto.getFilePath();
                if (path != null)
                {
                    existingFiles.add(path);
                }

                path = contactPhoto.getThumbPath();
                if (path != null)
                {
                    existingFiles.add(path);
                }
            }

            for (ContactVideo contactVideo : contact.getVideos())
            {
                String path = contactVideo.getFilePath();
                if (path != null)
                {
                    existingFiles.add(path);
                }
                // A video's own photo is kept too, so its file and thumbnail survive cleanup.
                ContactPhoto contactPhoto = contactVideo.getPhoto();
                if (contactPhoto != null)
                {
                    path = contactPhoto.getFilePath();
                    if (path != null)
                    {
                        existingFiles.add(path);
                    }

                    path = contactPhoto.getThumbPath();
                    if (path != null)
                    {
                        existingFiles.add(path);
                    }
                }
            }
        }

        Thread cleanupThread = new Thread()
        {
            @Override
            public void run()
            {
                File rootDir = new File(ContactDatabaseHelper.getStorageDir(context));

                if (rootDir.exists())
                {
                    // Only direct children are checked, so subdirectories and their contents are
                    // never deleted; listFiles() returns null on an I/O error, which ends the
                    // cleanup.
                    File[] files = rootDir.listFiles();
                    if (files == null)
                    {
                        return;
                    }
                    for (File file : files)
                    {
                        // Matching is by exact absolute path string, so a stored path written in a
                        // different form than getAbsolutePath() returns counts as unreferenced,
                        // and that file is deleted.
                        if (!existingFiles.contains(file.getAbsolutePath()))
                        {
                            if (file.isFile())
                            {
                                file.delete();
                                Log.d("FAKETIME:DB", "deleted " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        };

        cleanupThread.start();

    }

}
