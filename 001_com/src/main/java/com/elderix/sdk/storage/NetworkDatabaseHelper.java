/*
 * Stores string values in a SQLite table keyed by an integer id and a string key, so each id owns
 * its own set of key/value pairs. The constructor fixes the database file and schema version, and
 * onCreate builds the single PREFERENCE table. getValue reads one row and putValue inserts or
 * replaces one row. Both are synchronized on the helper instance, and both turn any failure into
 * the default value or into no change.
 */
package com.elderix.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NetworkDatabaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;

    public NetworkDatabaseHelper(Context context) {
        super(context, "ce-network.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            try {
                // The composite primary key (id, key) lets putValue replace an existing pair
                // instead of adding a second row for it.
                db.execSQL("CREATE TABLE PREFERENCE(id TEXT, key TEXT, value TEXT, PRIMARY KEY(id, key));");
                db.setTransactionSuccessful();
            } catch (Exception ex) {
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps through each version after oldVersion up to newVersion. No version has migration
        // steps yet, so an upgrade leaves the table as it is.
        int version = oldVersion + 1;
        while (version <= newVersion) {
            switch (version) {
                case 2:
                    break;
                default:
                    break;
            }
            ++version;
        }
    }

    public synchronized String getValue(int id, String key, String defaultValue) {
        Cursor cursor = null;
        try {
            // The int id is bound as its decimal string, so id 7 becomes "7". putValue stores the
            // id as an int in a TEXT column, and SQLite's TEXT affinity converts it to "7" too, so
            // the two match.
            cursor = getReadableDatabase().rawQuery("SELECT value FROM PREFERENCE WHERE id = ? AND key = ?", new String[]{String.valueOf(id), key});
            // An absent row, like any exception, falls through to defaultValue. A stored NULL
            // value comes back as null, not as the default.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    public synchronized void putValue(int id, String key, String value) {
        ContentValues cv = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cv = new ContentValues();
            cv.put("id", id);
            cv.put("key", key);
            cv.put("value", value);
            // CONFLICT_REPLACE removes any row with the same (id, key) before inserting, so a
            // second putValue for a pair overwrites the first.
            db.insertWithOnConflict("PREFERENCE", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }
}
