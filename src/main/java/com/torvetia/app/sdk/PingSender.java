package com.torvetia.app.sdk;

/**
 * Puts the pings of one processor (its template) into the pending table, from where the pending
 * uploader sends them.
 */
class PingSender {
    private final PingDatabase database;
    private final int templateId;

    PingSender(PingDatabase database, int templateId) {
        this.database = database;
        this.templateId = templateId;
    }

    /**
     * Stores the ping; the last argument, a request name, is not kept.
     */
    long addPing(int sessionTag, int type, int requestTag, long timestamp, String ping, String data, String name) {
        // Every ping of this sender carries its fixed templateId. The result is the new row id, or
        // -1 when the insert fails.
        return database.addRecord(PingDatabase.TABLE_PENDING, type, templateId, timestamp, ping, data, sessionTag, requestTag);
    }
}
