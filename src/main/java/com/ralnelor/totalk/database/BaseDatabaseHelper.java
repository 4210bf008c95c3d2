/*
 * Base for the app's SQLite helpers: it passes name and version to SQLiteOpenHelper with no cursor
 * factory and keeps the context for subclasses.
 */
package com.ralnelor.totalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    protected Context context;

    BaseDatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.context = context;
    }
}
