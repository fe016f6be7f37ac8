/*
 * Stores pings in one SQLite table, named pending, in a file per app id. addRecord inserts a row,
 * getRecords reads an id range in either order, updatePing rewrites a row's ping text, and
 * deleteRecord and deleteRecords remove rows. Every public method is synchronized on the helper,
 * so concurrent senders and uploaders run these one at a time. Each method passes the table number
 * through table(), which accepts only the pending table's number.
 */
package com.torvetia.app.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The ping store: pings wait in the pending table (table 2) until they are delivered, or dropped
 * past the retry limit. One database file per app id, so pings survive a restart.
 */
class PingDatabase extends SQLiteOpenHelper {
    static final int TABLE_PENDING = 2;
    /**
     * The helper calls onUpgrade only when this number grows above the version stored in the file.
     */
    private static final int VERSION = 1;
    private static final String PENDING = "pending";

    /**
     * One ping, or one event handed to the processors (then only data and timestamp are set).
     */
    static class PingRecord {
        private final long id;
        private final int type;
        private final int templateId;
        private final long timestamp;
        private final String ping;
        private final String data;
        private final int sessionTag;
        private final int requestTag;

        /**
         * The argument order follows the column order, which getRecords reads by index.
         */
        PingRecord(long id, int type, int templateId, long timestamp, String ping, String data, int sessionTag, int requestTag) {
            this.id = id;
            this.type = type;
            this.templateId = templateId;
            this.timestamp = timestamp;
            this.ping = ping;
            this.data = data;
            this.sessionTag = sessionTag;
            this.requestTag = requestTag;
        }

        long getId() { return id; }
        int getType() { return type; }
        int getTemplateId() { return templateId; }
        long getTimestamp() { return timestamp; }
        String getPing() { return ping; }
        String getData() { return data; }
        int getSessionTag() { return sessionTag; }
        int getRequestTag() { return requestTag; }
    }

    PingDatabase(Context context, String appId) {
        // The app id goes into the file name, so an app id "abc" gives torvetia_pings_abc.db, and
        // each instance keeps separate pings.
        super(context, "torvetia_pings_" + appId + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getRecords asks for all columns and reads them by position 0 to 7, so this column order
        // must stay in step with it.
        db.execSQL("CREATE TABLE " + PENDING + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, template_id INTEGER,"
                + " timestamp INTEGER, ping TEXT, data TEXT, session_tag INTEGER, request_tag INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String table(int table) {
        if (table != TABLE_PENDING) {
            // Any other number, 1 for example, throws here before the database is touched.
            throw new IllegalArgumentException("Unknown table " + table);
        }
        return PENDING;
    }

    synchronized long addRecord(int table, int type, int templateId, long timestamp, String ping, String data, int sessionTag, int requestTag) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("template_id", templateId);
        values.put("timestamp", timestamp);
        values.put("ping", ping);
        values.put("data", data);
        values.put("session_tag", sessionTag);
        values.put("request_tag", requestTag);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table(table), null, values);
    }

    synchronized long getRecordCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + PENDING, null)) {
            // An empty cursor counts as 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    synchronized boolean isWritable() {
        try {
            // Opening the database can throw, for example when the file cannot be created; that
            // case reports not writable instead of propagating.
            return !getWritableDatabase().isReadOnly();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Records of the table with ids in [fromId, toId] (-1: no bound), at most limit rows (0: all),
     * oldest first when ascending.
     */
    synchronized List<PingRecord> getRecords(int table, long fromId, long toId, int limit, boolean ascending) {
        List<PingRecord> records = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // "1" is an always-true base, so each bound can be appended with AND. For example, fromId
        // 5 and toId -1 give "1 AND id >= ?" with the args ["5"].
        String where = "1";
        if (fromId >= 0) {
            where += " AND id >= ?";
            args.add(String.valueOf(fromId));
        }
        if (toId >= 0) {
            where += " AND id <= ?";
            args.add(String.valueOf(toId));
        }
        try (Cursor c = getReadableDatabase().query(table(table), null, where, args.toArray(new String[0]), null, null,
                "id " + (ascending ? "ASC" : "DESC"), limit > 0 ? String.valueOf(limit) : null)) {
            while (c.moveToNext()) {
                records.add(new PingRecord(c.getLong(0), c.getInt(1), c.getInt(2), c.getLong(3), c.getString(4),
                        c.getString(5), c.getInt(6), c.getInt(7)));
            }
        }
        return records;
    }

    synchronized boolean updatePing(int table, long id, String ping) {
        ContentValues values = new ContentValues();
        values.put("ping", ping);
        // True only when exactly one row changed; an id that no longer exists gives false.
        return getWritableDatabase().update(table(table), values, "id = ?", new String[] { String.valueOf(id) }) == 1;
    }

    synchronized boolean deleteRecord(int table, long id) {
        return getWritableDatabase().delete(table(table), "id = ?", new String[] { String.valueOf(id) }) == 1;
    }

    /**
     * Deletes the records of the ids and empties the list; false when the database cannot be
     * written.
     */
    synchronized boolean deleteRecords(List<Long> ids, int table) {
        // When writing is impossible the list is left as it was, so the caller still holds the
        // ids.
        if (!isWritable()) {
            return false;
        }
        for (Long id : ids) {
            // An id that matches no row is passed over, and the list is cleared all the same.
            deleteRecord(table, id);
        }
        ids.clear();
        return true;
    }
}
