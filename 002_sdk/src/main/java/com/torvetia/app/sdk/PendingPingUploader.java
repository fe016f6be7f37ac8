/*
 * Runs as a repeating task under a Notifier and, on each execute call, tries to send at most one
 * ping stored in the cache. Under a lock it first purges the records whose ids appear in
 * pendingPingIds, then reloads the remaining records sorted by retry count and picks the first one
 * that is not in pingsInFlight. It builds that record's final URL, generating it from the
 * request's template when the ping code is 7. It then either deletes the record once it exceeds
 * the retry limit or starts a new PendingPingSend with both shared collections, which that sender
 * updates as its send finishes, so the next run sees the outcome.
 */
package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Send pending pings task from a PENDING table periodically.
 */
class PendingPingUploader extends Notifier.CompletionListener {

    /**
     * Defines a name for this task
     */
    public static final String TASK_NAME = "AppPendingUpload";
    /**
     * Minimum interval in ms between execution
     */
    public static final int MIN_INTERVAL_MS = 1000;

    /**
     * Held across the whole body of execute, so overlapping runs work through the purge, the
     * selection and the send start one at a time; the finally block releases it on every exit from
     * the try.
     */
    private Lock lock = new ReentrantLock();
    private AppApi appApi = null;
    /**
     * Utils taken from appApi at construction and consulted for the app-disabled and
     * upload-disabled flags; if it is null, every execute call stops before taking the lock.
     */
    private Utils configuration = null;

    /**
     * Both collections are handed to each PendingPingSend, which updates them as sends finish.
     */
    private Map<Long, PendingPingSend> pingsInFlight = null; // list of ping ids that are in flight
    /**
     * Passed to deleteRecords at the start of each run, before any records are read, so pings
     * whose sends have finished are purged first.
     */
    private List<Long> pendingPingIds = null;   // list of ping ids that should be deleted from PENDING table

    /**
     * Create new PendingPingUploader instance
     * @param notifier - the enclosing task executor
     * @param intervalMs - the interval to upload pending pings in ms
     * @param appApi - AppAPI object
     */
    public PendingPingUploader(final Notifier notifier, final long intervalMs, final AppApi appApi) {
        // The interval is clamped to at least MIN_INTERVAL_MS, so a request of 250 ms becomes 1000
        // ms while 5000 ms is kept; the qualified super call is needed because the superclass is
        // an inner class of Notifier.
        notifier.super(TASK_NAME, 0, intervalMs > MIN_INTERVAL_MS ? intervalMs : MIN_INTERVAL_MS);

        this.appApi = appApi;
        this.configuration = appApi.getUtils();

        pingsInFlight = new HashMap<Long, PendingPingSend>();
        pendingPingIds = new ArrayList<Long>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute() {
        // Only these early exits report false; every path that reaches the try, including those
        // that catch an exception, ends by returning true.
        if (appApi == null) {
            Logger.log('E', "Could not send pings from PENDING table! AppApi object is null.");
            return false;
        }
        final AppCache cache = appApi.getCache();
        final AppConfig appConfig = appApi.getConfig();
        final HttpConfig httpConfig = appApi.getHttpConfig();
        final RequestManager requestManager = appApi.getRequestManager();

        // Each dependency is checked before the lock is taken, so a missing one ends the run
        // without touching the cache.
        if (cache == null || appConfig == null || httpConfig == null || requestManager == null || configuration == null) {
            appApi.logWithCode(10, 'E', "Could not send pings from PENDING table. Missing cache, config, request manager or processor manager objects");
            return false;
        }

        try {
            lock.lock();
            // Nothing is sent unless the cache has records, the network is connected, the app and
            // uploads are enabled and the config is loaded; failing any of these still returns
            // true.
            if (cache.getRecordCount() > 0) {
                if (NetworkMonitor.getInstance().isConnected() && !configuration.isAppDisabled() && appConfig.isLoaded() && !configuration.isUploadDisabled()) {
                    if (cache.isWritable()) {
                        // Purging first keeps records whose sends already finished from being read
                        // back and sent again; if the purge fails, the whole run is skipped with a
                        // warning.
                        if (cache.deleteRecords(pendingPingIds, 2)) { // Delete all the stored pings corresponding to Ping Ids.
                            final List<AppCache.ProcessorData> list = cache.getRecords(2, -1, -1, 0, true);
                            // sort list by retry count
                            Collections.sort(list, new Comparator<AppCache.ProcessorData>() {

                                /* (non-Javadoc)
                                * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                                */
                                @Override
                                public int compare(final AppCache.ProcessorData lRecord, final AppCache.ProcessorData rRecord) {
                                    // Ascending order means a record with retry count 0 is tried
                                    // before one with count 3.
                                    return PingUrlUtils.getRetryCount(lRecord.getPingData()) - PingUrlUtils.getRetryCount(rRecord.getPingData());
                                }
                            });

                            String pingUrl;
                            int pingCode;
                            AppCache.ProcessorData data = null;
                            long recordId = -1;
                            AppDictionary dict = null;
                            String urlTemplate = "";

                            // pick the first record that is not already in flight
                            for (final AppCache.ProcessorData dataIterator : list) {

                                // The loop keeps the first record whose id is not in
                                // pingsInFlight; if every record is in flight, data ends as null
                                // and nothing is sent this run.
                                data = dataIterator;

                                recordId = data.getId();

                                if (pingsInFlight == null || !pingsInFlight.containsKey(recordId)) {
                                    break;
                                }
                                data = null;
                            }

                            if (data != null) {
                                try {
                                    JSONObject jobj = null;
                                    // The request registered for the record's type supplies the
                                    // template and dictionary used only by code 7 generation; if
                                    // none is found, urlTemplate stays empty and dict stays null,
                                    // so generation is refused with a warning.
                                    final AppRequest request = requestManager.findRequest(data.getRequestType());

                                    if (request != null) {
                                        urlTemplate = request.getUrlTemplate();
                                        dict = request.getDictionary();
                                    }

                                    pingUrl = data.getPingData();
                                    pingCode = data.getPingCode();
                                    // pings with code 7 need to be generated
                                    if (pingCode == 7) {
                                        if (dict != null && urlTemplate != null && !urlTemplate.isEmpty()) {
                                            // generate ping url
                                            if (pingUrl != null && !pingUrl.isEmpty()) {
                                                // The stored data of a code 7 ping is parsed as JSON
                                                // and merged into the request dictionary before
                                                // fillDictionary and parse expand the template;
                                                // malformed JSON is caught below, so only this
                                                // attempt fails.
                                                jobj = new JSONObject(pingUrl);
                                                dict.putAll(jobj);
                                            }
                                            Utils.fillDictionary(appApi, dict);
                                            String url = dict.parse(urlTemplate);
                                            //generated ping url if not empty
                                            if (!url.isEmpty()) {
                                                pingUrl = url;
                                                // Switching the code away from 7 lets the send check
                                                // below accept the URL; when parsing fails, the code
                                                // stays 7, nothing is sent and the record stays in
                                                // the cache.
                                                pingCode = 3;
                                                appApi.log('D', "generate PING from PENDING");
                                            } else {
                                                appApi.log('W', "parsing failed. Can't send PING from PENDING");
                                            }
                                        } else {
                                            appApi.log('W', "no dictionary or URL to parse. Can't send PING from PENDING");
                                        }
                                    }

                                    if (pingCode != 7 && pingUrl != null && !pingUrl.isEmpty()) {

                                        final int requestType = data.getRequestType();
                                        final long arrivaltime = data.getArrivalTime();
                                        final AppRequest req = requestManager.getRequest(requestType);
                                        // Example: with an arrival time of 1000 s and a current
                                        // time of 1060 s, DEFAULTSENDTIME becomes 1060 and
                                        // &vtoff=60 is appended; when the offset is negative,
                                        // vtoff is left out.
                                        if ((req != null && req.getType() != 9) || pingCode == 13) {
                                            final long currentTime = Utils.currentTimeSeconds();
                                            final long offsetArrivalTime = currentTime - arrivaltime;
                                            pingUrl = pingUrl.replace("DEFAULTSENDTIME", String.valueOf(currentTime));
                                            if (offsetArrivalTime >= 0) {
                                                pingUrl += "&vtoff=" + offsetArrivalTime;
                                            }
                                        }
                                        // Ping code 15 URLs are sent without the common suffix.
                                        if (pingCode != 15) {
                                            pingUrl += Utils.pingUrlSuffix();
                                        }

                                        // Catches URLs that skipped the time-stamping branch, so
                                        // the placeholder is not sent literally.
                                        if (pingUrl.contains("DEFAULTSENDTIME")) {
                                            pingUrl = pingUrl.replace("DEFAULTSENDTIME", String.valueOf(Utils.currentTimeSeconds()));
                                        }

                                        // Remove pings that exceeded the maximum retry count
                                        final int retryCount = PingUrlUtils.getRetryCount(pingUrl);
                                        // The retry count is read from the finished URL; a count
                                        // equal to the maximum is still sent, while a greater one
                                        // deletes the record unsent; otherwise a PendingPingSend
                                        // is started with both shared collections.
                                        if (retryCount > PingUrlUtils.getMaxPingRetry(appApi)) {

                                            final AppCache census_cache = appApi.getCache();
                                            if (census_cache != null) {

                                                census_cache.deleteRecord(2, recordId);
                                            }

                                        } else {
                                            // Create pinger.
                                            new PendingPingSend(httpConfig, pingUrl, recordId, pingCode, data.getRequestType(), data.getArrivalTime(), data.getTimestamp(),
                                                    data.getFlags(),
                                                    appApi,
                                                    pingsInFlight, pendingPingIds).start();
                                        }
                                    }
                                } catch (final RuntimeException ex) {
                                    // These inner handlers confine a failure to the chosen record;
                                    // the lock is still released and the run returns true.
                                    appApi.logExceptionWithCode(ex, 10,
                                            'E',
                                            "RuntimeException occurred. Failed sending pending ping from PENDING: %s",
                                            urlTemplate);
                                } catch (final Exception ex) {
                                    appApi.logExceptionWithCode(ex, 10,
                                            'E',
                                            "Exception occurred. Failed sending pending ping from PENDING: %s",
                                            urlTemplate);
                                }

                            }
                        } else {
                            appApi.log('W',
                                    "Unable to delete all the previously sent pings from database ! Skipping the pending pings.");
                        }

                    } else {
                        appApi.log('W', "Database not writable ! Skipping the pending pings.");
                    }
                }
            }

            //all good
            return true;

        } catch (final RuntimeException ex) {
            // The outer handlers also catch Error, so even a fatal failure is logged, the lock is
            // released and the run returns true.
            appApi.logException(ex, 'E', "RuntimeException occurred. Error while sending pending pings from PENDING to Census");
        } catch (final Exception ex) {
            appApi.logException(ex, 'E', "Exception occurred. Error while sending pending pings from PENDING to Census");
        } catch (final Error ex) {
            appApi.logException(ex, 'E', "An unrecoverable error encountered inside AppTaskPendingUploader#execute : %s ",
                    ex.getMessage());
        } finally {
            // Runs for the return inside the try as well, so every path that took the lock
            // releases it.
            if (null != lock) {
                lock.unlock();
            }
        }
        return true;
    }

}
