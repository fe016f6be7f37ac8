package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Timer task that sends at most one pending ping per run and returns to the notifier. It tracks
 * ids in flight and ids already sent so that a record is not sent twice.
 */
class PendingPingUploader extends Notifier.CompletionListener {

    public static final String TASK_NAME = "AppPendingUpload";
    // The minimum polling interval is 1 second.
    public static final int MIN_INTERVAL_MS = 1000;

    // The instances of one app id share its ping store (one database file), so their uploaders
    // share one lock and one in-flight list: a record that one of them sends is not picked again.
    private static final Map<String, Lock> LOCKS_BY_APP_ID = new ConcurrentHashMap<>();
    private static final Map<String, Map<Long, PendingPingSend>> IN_FLIGHT_BY_APP_ID = new ConcurrentHashMap<>();

    private Lock lock = null;
    private AppApi appApi;
    private Utils cache = null;
    private List<Long> pendingIds = null;
    private Map<Long, PendingPingSend> inFlightPings = null;

    /**
     * Constructor - Initialize AppAPI object.
     */
    public PendingPingUploader(Notifier notifier, long intervalInMs, AppApi appApi) {
        // Intervals at or below 1000 ms are raised to 1000. For example, 500 becomes 1000.
        notifier.super(TASK_NAME, 0, intervalInMs <= MIN_INTERVAL_MS ? MIN_INTERVAL_MS : intervalInMs);
        this.appApi = appApi;
        this.cache = appApi.getUtils();
        this.lock = LOCKS_BY_APP_ID.computeIfAbsent(appApi.getAppId(), id -> new ReentrantLock());
        this.inFlightPings = IN_FLIGHT_BY_APP_ID.computeIfAbsent(appApi.getAppId(), id -> new ConcurrentHashMap<>());
        this.pendingIds = new ArrayList<>();
    }

    @Override
    public boolean execute()
    {
        if (appApi == null) {
            Logger.log('E', "Could not send pings from PENDING table! AppApi object is null.");
            return false;
        }

        PingDatabase db = appApi.getPingDatabase();
        AppConfig cfg = appApi.getConfig();
        AppRequestManager requestMgr = appApi.getRequestManager();
        DcrProcessor dcrProcessMgr = appApi.getDcrProcessor();

        // Ensure all required objects are not null (not initialized).
        if (db != null && cfg != null && requestMgr != null && dcrProcessMgr != null && cache != null) {
            try {
                // The lock is taken inside the try so that the finally block always releases it,
                // even on an early return.
                lock.lock();

                // Let us check if we have something to send.
                long count = db.getRecordCount();
                // Each early return yields true so the timer keeps polling. Only missing
                // dependencies return false.
                if (count <= 0) {
                    return true;                    }

                // If for some reason we shall not be pinging right now,
                // just not do anything.
                if (!SendPolicy.getInstance().isSendingAllowed()) {
                    return true;                    }
                if (cache.isUploadSuspended()) {
                    return true;                    }
                if (!cfg.isReady()) {
                    return true;                    }
                if (cache.isUploadDisabled()) {
                    return true;                    }
                if (!db.isWritable()) {
                    appApi.log('W', "Database not writable ! Skipping the pending pings.");
                    return true;                    }
                // Records confirmed as sent in earlier runs are purged before new ones are read.
                // If the purge fails, the run stops so that those pings are not sent again.
                if (!db.deleteRecords(pendingIds, PingDatabase.TABLE_PENDING)) {
                    appApi.log('W', "Unable to delete all the previously sent pings from database ! Skipping the pending pings.");
                    return true;                    }
                // The ids in flight are read before the records: a send that ends in between has
                // already changed its record, and its id still counts as in flight here.
                Set<Long> inFlightIds = new HashSet<>(inFlightPings.keySet());
                List<PingDatabase.PingRecord> records = db.getRecords(PingDatabase.TABLE_PENDING, -1, -1, 0, true);

                // Sort the records based on number of retries so we send record that have failed previous attempts last
                Collections.sort(records, new Comparator<PingDatabase.PingRecord>() {
                    @Override
                    public int compare(PingDatabase.PingRecord lhs, PingDatabase.PingRecord rhs) {
                        return PingUrlUtils.getRetryCount(lhs.getPing()) -
                                PingUrlUtils.getRetryCount(rhs.getPing());
                    }
                });

                PingDatabase.PingRecord currentRecord = null;
                long recordId = -1;
                
                // Send the first ping that is not already on-the-fly and wait
                // for the next time we are called by the timer.
                for (PingDatabase.PingRecord pingRecord : records) {
                    long id = pingRecord.getId();
                    if (!inFlightIds.contains(id)) {
                        currentRecord = pingRecord;
                        recordId = id;
                        break;                        }                    }

                // Actually send the one, but only if we found it.
                if (currentRecord != null) {
                    String pingStr = "";
                    try {
                    
                        String parsedPing = "";
                        AppDictionary dict = null;
                        PingTemplate tmpl;

                        // Get whatever we need to audit.
                        tmpl = dcrProcessMgr.getPingTemplate(currentRecord.getTemplateId());
                        if (tmpl != null) {
                            pingStr = tmpl.getPingString();
                            dict = tmpl.getDictionary();                            }

                        String pingUrl = currentRecord.getPing();
                        int pingType = currentRecord.getType();

                        // Generate ping from dictionary.
                        if (pingType == 7) {
                            // Do we have what we need?
                            if (dict == null || pingStr == null || pingStr.isEmpty()) {
                                appApi.log('W', "no dictionary or URL to parse. Can't send PING from PENDING");
                            } else {
                                // Add the stored values to the dictionary.
                                if (pingUrl != null && !pingUrl.isEmpty()) {
                                    JSONObject additional = new JSONObject(pingUrl);
                                    dict.addValues(additional);                                    }
                                Utils.fillDictionary(appApi, dict);

                                // Actually parse the native URL string
                                parsedPing = dict.parse(pingStr);
                                if (!parsedPing.isEmpty()) {
                                    appApi.log('D', "generate PING from PENDING");
                                    pingType = 3;                                    } else {
                                    // Something is wrong with the parsing.
                                    appApi.log('W', "parsing failed. Can't send PING from PENDING");                                    }                                }                            }

                        // Send the ping if we have a properly formatted URL.
                        if (pingType != 7) {
                            if (!parsedPing.isEmpty()) {
                                pingUrl = parsedPing;                                }

                            // Don't do anything without ping.
                            if (pingUrl == null || pingUrl.isEmpty()) {
                                // A record with an empty URL can never be sent: it is deleted so
                                // that it is not picked again before the others on each run.
                                db.deleteRecord(PingDatabase.TABLE_PENDING, recordId);
                                return true;                                }

                            // Accounting.
                            int templateId = currentRecord.getTemplateId();
                            long recordTime = currentRecord.getTimestamp();

                            // Replace some of the volatile URL parts.
                            tmpl = dcrProcessMgr.getPingTemplate(templateId);
                            // Volatile parts are rewritten at send time. For example, a record
                            // from time 1000 sent at 1060 gets DEFAULTSENDTIME=1060 and &vtoff=60.
                            // A negative offset from clock skew is left out.
                            if ((null != tmpl && tmpl.getType() != 9) || (pingType == 13)) {
                                long cTime = Utils.currentTimeSeconds();
                                long newVtoff = cTime - recordTime;
                                pingUrl = pingUrl.replace("DEFAULTSENDTIME", String.valueOf(cTime));
                                if (newVtoff >= 0) {
                                    pingUrl = pingUrl + "&vtoff=" + newVtoff;                                    }                                }

                            // Append the common URL suffix.
                            if (pingType != 15) {
                                pingUrl += Utils.pingUrlSuffix();                                }

                            // Replace all instances of DEFAULTSENDTIME.
                            if (pingUrl.contains("DEFAULTSENDTIME")) {
                                pingUrl = pingUrl.replace("DEFAULTSENDTIME", String.valueOf(Utils.currentTimeSeconds()));                                }

                            // Drop the ping instead of sending it when the limit is exceeded.
                            if (PingUrlUtils.getRetryCount(pingUrl) > PingUrlUtils.getMaxPingRetry(appApi)) {
                                PingDatabase pdb = appApi.getPingDatabase();
                                if (pdb != null) {
                                    pdb.deleteRecord(PingDatabase.TABLE_PENDING, recordId);                                    }
                                return true;                                }
                        
                            // Send the standard Census ping or a converted one.
                            
                            new PendingPingSend(requestMgr, pingUrl, recordId, pingType, templateId,
                                    recordTime, currentRecord.getSessionTag(), currentRecord.getRequestTag(), appApi, inFlightPings, pendingIds).send();                            } else {
                            // A type 7 record that could not be turned into a ping never will
                            // be: it is deleted so that it does not hold back the others.
                            db.deleteRecord(PingDatabase.TABLE_PENDING, recordId);                            }
                    } catch (RuntimeException e) {
                        appApi.logException(e, 10, 'E', "RuntimeException occurred. Failed sending pending ping from PENDING: %s", pingStr);
                        db.deleteRecord(PingDatabase.TABLE_PENDING, recordId);
                    } catch (Exception e) {
                        // Stored values that do not parse never will: the record is deleted.
                        appApi.logException(e, 10, 'E', "Exception occurred. Failed sending pending ping from PENDING: %s", pingStr);
                        db.deleteRecord(PingDatabase.TABLE_PENDING, recordId);                        }                    }
                return true;
            } catch (RuntimeException e) {
                appApi.logException(e, 'E', "RuntimeException occurred. Error while sending pending pings from PENDING to Census");
            } catch (Exception e) {
                appApi.logException(e, 'E', "Exception occurred. Error while sending pending pings from PENDING to Census");
            } catch (Error e) {
                // This is never expected to happen.
                appApi.logException(e, 'E', "An unrecoverable error encountered inside AppTaskPendingUploader#execute : %s ",
                        e.getMessage());                } finally {
                if (lock != null) {
                    lock.unlock();                    }                }
        } else {
            appApi.logWithCode(10, 'E', "Could not send pings from PENDING table. Missing cache, config, request manager or processor manager objects");
            return false;            }
        return true;    }

}
