/*
 * Keeps ad-delivery bookkeeping in one SQLite database: request and response counts per ad unit
 * and date, campaign records, per-campaign frequency-cap rows for each sliding window, and
 * response strings under generated ids. Each public method is synchronized on the helper, gets the
 * database through SQLiteOpenHelper and works on one table, or on two in insertCampaign. Most
 * failures are logged and turned into an empty result, -1 or no change. The nested record classes
 * read cursor columns by position, so they depend on the column order of the CREATE TABLE
 * statements. insertCampaign must seed a campaign's cap rows before updateFrequencyCaps can change
 * them.
 */
package com.elderix.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.FrequencyCapUpdate;
import com.elderix.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RepoDatabaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;

    /**
     * One ADUNIT_STAT row: the request and response counts for an ad unit on one date value.
     */
    public static class AdUnitStat {
        public int adUnitId;
        public long date;
        public int requests;
        public int responses;
        public AdUnitStat() {}
        /**
         * Reads columns 0 to 3 as id, date, request and response, which is the ADUNIT_STAT schema
         * order. Any read error is logged and yields null, and the caller skips that row.
         */
        public static AdUnitStat fromCursor(Cursor cursor) {
            AdUnitStat stat = null;
            try {
                stat = new AdUnitStat();
                stat.adUnitId = cursor.getInt(0);
                stat.date = cursor.getLong(1);
                stat.requests = cursor.getInt(2);
                stat.responses = cursor.getInt(3);
            } catch (Exception ex) {
                Logger.e(ex);
                stat = null;
            }
            return stat;
        }
    }

    public static class CampaignRecord {
        public String campaignId;
        public int status;
        public int reused;
        public long totalFileSize;
        public long lastView;
        public int totalImpression;
        public int totalClick;
        public int allowedImpression;
        public CampaignRecord() {}
        /**
         * Relies on SELECT * returning the eight CAMPAIGN columns in schema order, with index 7 as
         * allowed_impression. A read error is logged and gives null, and getCampaigns skips that
         * row.
         */
        public static CampaignRecord fromCursor(Cursor cursor) {
            CampaignRecord ret = null;
            try {
                ret = new CampaignRecord();
                ret.campaignId = cursor.getString(0);
                ret.status = cursor.getInt(1);
                ret.reused = cursor.getInt(2);
                ret.totalFileSize = cursor.getLong(3);
                ret.lastView = cursor.getLong(4);
                ret.totalImpression = cursor.getInt(5);
                ret.totalClick = cursor.getInt(6);
                ret.allowedImpression = cursor.getInt(7);
            } catch (Exception ex) {
                Logger.e(ex);
                ret = null;
            }
            return ret;
        }
    }

    /**
     * One AD_FREQCAP row: a (campaign, sliding window) pair with its first_view and impressions
     * values.
     */
    public static class FrequencyCap {
        public String campaignId;
        public int slidingWindow;
        public long firstView;
        public int impressions;
        public FrequencyCap() {}
        public static FrequencyCap fromCursor(Cursor cursor) {
            FrequencyCap ret = null;
            try {
                ret = new FrequencyCap();
                ret.campaignId = cursor.getString(0);
                ret.slidingWindow = cursor.getInt(1);
                ret.firstView = cursor.getLong(2);
                ret.impressions = cursor.getInt(3);
            } catch (Exception ex) {
                Logger.e(ex);
                ret = null;
            }
            return ret;
        }
    }

    public RepoDatabaseHelper(Context context) {
        super(context, "ce-repo.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            try {
                // IF NOT EXISTS keeps each statement harmless when a table already exists. All six
                // tables are created in one transaction, so if any statement throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back the tables
                // already created.
                db.execSQL("CREATE TABLE IF NOT EXISTS PREFERENCE (key TEXT PRIMARY KEY, value TEXT);");
                db.execSQL("CREATE TABLE IF NOT EXISTS ADNETWORK (id INTEGER PRIMARY KEY, updated_time INTEGER);");
                // The (id, date) key means insertAdUnitStat replaces the counts for an ad unit on
                // a date rather than adding to them.
                db.execSQL("CREATE TABLE IF NOT EXISTS ADUNIT_STAT (id INTEGER, date INTEGER, request INTEGER, response INTEGER, PRIMARY KEY (id, date));");
                db.execSQL("CREATE TABLE IF NOT EXISTS CAMPAIGN (campaign_id TEXT, status INTEGER, reused INTEGER, total_file_size INTEGER, last_view INTEGER, total_impression INTEGER, total_click INTEGER, allowed_impression INTEGER, PRIMARY KEY (campaign_id));");
                // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so each id
                // returned by insertResponse stays distinct.
                db.execSQL("CREATE TABLE IF NOT EXISTS RESPONSE (resp_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT);");
                // One cap row per (campaign, sliding window). insertCampaign seeds these rows and
                // updateFrequencyCaps only updates existing ones.
                db.execSQL("CREATE TABLE IF NOT EXISTS AD_FREQCAP (campaign_id TEXT , sliding_window INTEGER , first_view INTEGER , impressions INTEGER , PRIMARY KEY (campaign_id, sliding_window));");
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Logger.e(ex);
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No version has migration steps yet, so an upgrade leaves every table unchanged.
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

    public synchronized List<AdUnitStat> getAdUnitStats() {
        List<AdUnitStat> ret = new LinkedList<AdUnitStat>();
        // The query runs outside the try, so a failure to open or query the database reaches the
        // caller. The other readers here catch that case and return an empty result.
        Cursor cursor = getReadableDatabase().query(
                false,
                "ADUNIT_STAT",
                null,
                null,
                null,
                null,
                null,
                null,
                null);
        try {
            if (cursor.getCount() > 0) {
                // Rows for which fromCursor returns null are skipped. An exception part-way
                // through the loop is swallowed, and the rows collected so far are still returned.
                cursor.moveToFirst();
                do {
                    AdUnitStat stat = AdUnitStat.fromCursor(cursor);
                    if (stat != null) {
                        ret.add(stat);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {

        } finally {
            cursor.close();
        }
        return ret;
    }

    public synchronized void insertAdUnitStat(
            int adUnitId,
            long date,
            int request,
            int response) {
        ContentValues cv = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cv = new ContentValues();
            cv.put("id", adUnitId);
            cv.put("date", date);
            cv.put("request", request);
            cv.put("response", response);
            db.insertWithOnConflict("ADUNIT_STAT", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            Logger.e(ex);
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * Deletes rows whose date is strictly lower than beforeDate. With beforeDate 20, a row dated
     * 19 goes and a row dated 20 stays. The bound string has no affinity, so SQLite compares it as
     * a number against the INTEGER column.
     */
    public synchronized void deleteAdUnitStatsBefore(long beforeDate) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "DELETE FROM ADUNIT_STAT WHERE date < ? ";
            db.execSQL(sql, new String[]{String.valueOf(beforeDate)});
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Failures to open or query the database are caught here as well, so the caller gets an empty
     * list rather than an exception.
     */
    public synchronized List<FrequencyCap> getFrequencyCaps() {
        List<FrequencyCap> ret = new LinkedList<FrequencyCap>();
        try {
            Cursor cursor = getReadableDatabase().query(false, "AD_FREQCAP", null, null, null, null, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        FrequencyCap capitem = FrequencyCap.fromCursor(cursor);
                        if (capitem != null) {
                            ret.add(capitem);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Logger.e(ex);
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
        return ret;
    }

    /**
     * Removes the cap rows for every sliding window of the campaign.
     */
    public synchronized void deleteFrequencyCaps(String campaignId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "DELETE FROM AD_FREQCAP WHERE campaign_id = ? ";
            db.execSQL(sql, new String[]{campaignId});
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    public synchronized List<CampaignRecord> getCampaigns() {
        List<CampaignRecord> campRecords = new LinkedList<CampaignRecord>();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM CAMPAIGN";
            cursor = getReadableDatabase().rawQuery(sql, null);
            // An empty table skips the loop and returns the empty list.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    CampaignRecord record = CampaignRecord.fromCursor(cursor);
                    if (record != null) {
                        campRecords.add(record);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return campRecords;
    }

    /**
     * Only rows whose status equals the MARK_DELETED ordinal are removed. Reordering the constants
     * of Ad.CampaignStatus would change which stored rows match.
     */
    public synchronized void deleteMarkedCampaigns() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "DELETE FROM CAMPAIGN WHERE  status = ? ";
            db.execSQL(sql, new String[]{String.valueOf(Ad.CampaignStatus.MARK_DELETED.ordinal())});
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Upserts the campaign row, then seeds one AD_FREQCAP row per sliding window with first_view
     * and impressions at 0. The inserts are not in one transaction, so a failure part-way keeps
     * the rows already written.
     */
    public synchronized void insertCampaign(
            String campaignId,
            int status,
            int reused,
            long totalFileSize,
            long lastView,
            int totalImpressions,
            int totalClicks,
            int allowedImpressions,
            Set<Integer> slidingWindows) {
        ContentValues cv = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cv = new ContentValues();
            cv.put("campaign_id", campaignId);
            cv.put("status", status);
            cv.put("reused", reused);
            cv.put("total_file_size", totalFileSize);
            cv.put("last_view", lastView);
            cv.put("total_impression", totalImpressions);
            cv.put("total_click", totalClicks);
            cv.put("allowed_impression", allowedImpressions);
            // CONFLICT_REPLACE overwrites any existing campaign with the same id, including its
            // status and counters.
            db.insertWithOnConflict("CAMPAIGN", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (slidingWindows != null) {
                // Start an empty frequency-cap row for each sliding window
                for (Integer slidingWindow : slidingWindows) {
                    ContentValues capCv = null;
                    try {
                        capCv = new ContentValues();
                        capCv.put("campaign_id", campaignId);
                        capCv.put("sliding_window", slidingWindow);
                        capCv.put("first_view", 0);
                        capCv.put("impressions", 0);
                        // insertOrThrow does not replace rows. If a cap row for this campaign and
                        // window already exists, for example when insertCampaign runs again for
                        // the same campaign, the key conflict throws. The error is logged, the
                        // existing counts are kept, and the remaining windows are still tried.
                        db.insertOrThrow("AD_FREQCAP", null, capCv);
                    } catch (Exception ex) {
                        Logger.e(ex);
                    }
                    if (capCv != null) {
                        capCv.clear();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * Each update matches on campaign and window. A window with no seeded row matches nothing and
     * changes nothing. A failing update is logged and the rest still run. A null list throws in
     * the loop and is logged by the outer catch.
     */
    public synchronized void updateFrequencyCaps(String campaignId, List<FrequencyCapUpdate> capUpdates) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (FrequencyCapUpdate capUpdate : capUpdates) {
                try {
                    // The Object[] arguments are bound by their types, so the long, int and String
                    // values reach SQLite unconverted.
                    db.execSQL("update AD_FREQCAP set first_view=?, impressions=? where campaign_id=? and sliding_window=?",
                            new Object[]{
                                    capUpdate.getFirstView(),
                                    capUpdate.getImpressions(),
                                    campaignId,
                                    capUpdate.getSlidingWindow()});
                } catch (Exception ex) {
                    Logger.e(ex);
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Returns every stored response keyed by its resp_id. Ids are read back as ints, the same type
     * insertResponse hands out.
     */
    public synchronized SparseArray<String> getResponses() {
        SparseArray<String> ret = new SparseArray<String>();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM RESPONSE";
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Column 0 is resp_id and column 1 is data, following the RESPONSE schema.
                    int respId = cursor.getInt(0);
                    String data = cursor.getString(1);
                    ret.put(respId, data);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns the new resp_id, or -1 when an exception occurs. SQLiteDatabase.insert also returns
     * -1 on its own failure.
     */
    public synchronized int insertResponse(String data) {
        int ret = -1;
        ContentValues cv = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cv = new ContentValues();
            cv.put("data", data);
            ret = (int) db.insert("RESPONSE", null, cv);
        } catch (Exception ex) {
            Logger.e(ex);
            ret = -1;
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
        return ret;
    }

    /**
     * Deleting an id that is not present removes nothing and raises no error.
     */
    public synchronized void deleteResponse(int responseId) {
        ContentValues cv = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "DELETE FROM RESPONSE WHERE resp_id = ?";
            db.execSQL(sql, new String[]{String.valueOf(responseId)});
        } catch (Exception ex) {
            Logger.e(ex);
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }
}
