/*
 * Records calls to the SDK's public entry points and sends each one as an HTTP POST ping. The
 * logApi variants turn the argument into a string, and enqueueApi wraps it in an ApiInfo on the
 * QueueManager's bounded queue. The QueueManager thread takes entries while processing is on,
 * fills the shared sessionParams dictionary in sendCatRequest and hands the resolved nol_catURL to
 * a new CatPingTask. initQueueManager must run before anything can be queued, and enableLogging
 * starts the thread and builds sessionParams. disableLogging queues an end marker, and after
 * taking it the thread clears appApi, sessionParams and httpConfig on the outer logger.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

class AppCatApiLogger implements LoggingToggle {
    /**
     * These names are sent as the nol_eventtype value of each ping.
     */
    static final String API_PLAY = "play";
    static final String API_TRACK_EVENT = "trackEvent";
    static final String API_LOAD_METADATA = "loadMetadata";
    static final String API_SET_PLAYHEAD_POSITION = "setPlayheadPosition";
    static final String API_SEND_ID3 = "sendID3";
    static final String API_STOP = "stop";
    static final String API_END = "end";
    static final String API_APP_DISABLE = "appDisableApi";
    static final String API_GET_APP_DISABLE = "getAppDisable";
    static final String API_USER_OPT_OUT = "userOptOut";
    static final String API_USER_OPT_OUT_URL_STRING = "userOptOutURLString";
    static final String API_GET_OPT_OUT_STATUS = "getOptOutStatus";
    static final String API_GET_NIELSEN_ID = "getNielsenId";
    static final String API_GET_DEVICE_ID = "getDeviceId";
    static final String API_GET_VENDOR_ID = "getVendorId";
    static final String API_GET_DEMOGRAPHIC_ID = "getDemographicId";
    static final String API_UPDATE_OTT = "updateOTT";
    static final String API_APP_IN_FOREGROUND = "appInForeground";
    static final String API_APP_IN_BACKGROUND = "appInBackground";
    static final String API_GET_LAST_EVENT = "getLastEvent";
    static final String API_GET_LAST_ERROR = "getLastError";
    static final String API_IS_VALID = "isValid";
    static final String API_SUSPEND = "suspend";
    static final String API_CLOSE = "close";
    static final String API_GET_FIRST_PARTY_ID = "getFirstPartyId";
    static final String API_TRACK_VIEWABILITY = "trackViewability";
    static final String API_STATIC_END = "staticEnd";
    private static final int STATE_UNSET = -1;
    private static final int STATE_ENABLED = 1;
    private static final int STATE_DISABLED = 0;
    /**
     * Shared with the worker thread, which sets it to null when it finishes, so every reader
     * checks it first.
     */
    private AppApi appApi = null;
    private AppRequestManager httpConfig = null;
    /**
     * Stays null until processing is enabled, and sendCatRequest does nothing while it is null.
     */
    private AppDictionary sessionParams = null;
    private QueueManager queueManager = null;
    /**
     * While unset, entries are accepted just as when enabled, so calls logged before enableLogging
     * or disableLogging still queue; only STATE_DISABLED refuses them.
     */
    private int loggingState = STATE_UNSET;

    /**
     * One queued call; name and argument default to empty strings, and endOfQueue marks the stop
     * entry that ends the worker loop.
     */
    static class ApiInfo {
        private String apiName = "";
        private String apiArg = "";
        private boolean endOfQueue = false;

        ApiInfo() {
        }

        String getApiName() {
            return this.apiName;
        }

        void setApiName(String apiName) {
            this.apiName = apiName;
        }

        String getApiArg() {
            return this.apiArg;
        }

        void setApiArg(String apiArg) {
            this.apiArg = apiArg;
        }

        boolean isEndOfQueue() {
            return this.endOfQueue;
        }

        void setEndOfQueue(boolean endOfQueue) {
            this.endOfQueue = endOfQueue;
        }
    }

    /**
     * Only the request manager is built here; the queue manager is created separately by
     * initQueueManager.
     */
    AppCatApiLogger(AppApi appApi, Context context) {
        this.appApi = appApi;
        this.httpConfig = new AppRequestManager(2, this.appApi);
    }

    /**
     * Returns null when appApi, its config or the config dictionary is missing; otherwise it
     * builds a new AppDictionary from the config dictionary each time it is called.
     */
    private AppDictionary createSessionParams() {
        AppDictionary appDictionary = null;
        if (!(this.appApi == null || this.appApi.getConfig() == null)) {
            AppDictionary dictionary = this.appApi.getConfig().getDictionary();
            if (dictionary != null) {
                appDictionary = new AppDictionary(dictionary, this.appApi);
            }
        }
        return appDictionary;
    }

    void initQueueManager() {
        this.queueManager = createQueueManager();
    }

    void startQueueManager() {
        // The isAlive check keeps repeated enableLogging calls from starting a thread that is
        // already running.
        if (this.queueManager != null && !this.queueManager.isAlive()) {
            this.queueManager.start();
        }
    }

    /**
     * Package-private factory, so a subclass can supply its own QueueManager.
     */
    QueueManager createQueueManager() {
        return new QueueManager();
    }

    void logApi(String apiName) {
        enqueueApi(apiName, "");
    }

    void logApi(String apiName, long arg) {
        enqueueApi(apiName, String.valueOf(arg));
    }

    void logApi(String apiName, boolean arg) {
        enqueueApi(apiName, String.valueOf(arg));
    }

    void logApi(String apiName, JSONObject arg) {
        // A null JSON argument is not queued at all, unlike the other overloads, which always
        // produce a string.
        if (arg != null) {
            enqueueApi(apiName, arg.toString());
        }
    }

    /**
     * Entries are dropped silently when the name is empty or null, the argument is null, no queue
     * manager exists yet, or logging is disabled.
     */
    void enqueueApi(String apiName, String arg) {
        if (apiName == null || apiName.isEmpty()) {
            return;
        }
        if (arg != null && this.queueManager != null && (this.loggingState == STATE_UNSET || this.loggingState == STATE_ENABLED)) {
            ApiInfo apiInfo = new ApiInfo();
            apiInfo.setApiName(apiName);
            apiInfo.setApiArg(arg);
            boolean added = this.queueManager.enqueue(apiInfo);
            // Once the worker has finished, appApi is null and the enqueue result is not logged.
            if (this.appApi == null) {
                return;
            }
            if (added) {
                this.appApi.log('D', "Successfully added the api info to queue ", new Object[0]);
            } else {
                this.appApi.log('D', "Failed to add the api info to queue ", new Object[0]);
            }
        }
    }

    void drainQueue() {
        if (this.queueManager != null) {
            // stopQueue discards the pending entries and queues the end marker, so those entries
            // are never sent.
            this.queueManager.stopQueue();
        }
    }

    void setQueueProcessing(boolean queueProcessingEnabled) {
        if (this.queueManager != null) {
            if (queueProcessingEnabled) {
                // sessionParams is rebuilt before the flag is set, so the first entry the worker
                // takes already has a dictionary.
                this.sessionParams = createSessionParams();
            }
            this.queueManager.setQueueProcessing(queueProcessingEnabled);
        }
    }

    @Override
    public void enableLogging() {
        // When appApi is null, only the state changes; the thread is neither started nor set to
        // process.
        this.loggingState = STATE_ENABLED;
        if (this.appApi != null) {
            this.appApi.log('D', "CAT logging is enabled ! ", new Object[0]);
            startQueueManager();
            setQueueProcessing(true);
        }
    }

    @Override
    public void disableLogging() {
        this.loggingState = STATE_DISABLED;
        if (this.appApi != null) {
            this.appApi.log('D', "CAT logging is disabled ! ", new Object[0]);
        }
        // The state is set to disabled first, so enqueueApi refuses new entries, but stopQueue
        // calls the queue's enqueue directly and its marker still gets in.
        drainQueue();
    }

    /**
     * Worker thread that drains the queue; it reaches the outer logger through owner.
     */
    class QueueManager extends Thread {
        /**
         * With 60 entries queued, a new entry clears all 60 and is put alone, leaving a queue of
         * one.
         */
        private static final int MAX_QUEUE_SIZE = 60;
        BlockingQueue<ApiInfo> queue;
        /**
         * running starts true and only the end marker sets it false; processing starts false, so
         * entries pile up until setQueueProcessing(true).
         */
        private volatile boolean running = true;
        private volatile boolean processing = false;
        final AppCatApiLogger owner;

        QueueManager() {
            this.owner = AppCatApiLogger.this;
            this.queue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);
        }

        boolean enqueue(ApiInfo apiInfo) {
            boolean added = false;
            // Returns false once the worker has taken the end marker, so later calls are refused.
            if (!this.running || this.queue == null) {
                return false;
            }
            if (apiInfo == null) {
                return false;
            }
            try {
                // A full queue is dropped rather than blocking the caller
                if (this.queue.size() >= MAX_QUEUE_SIZE) {
                    this.queue.clear();
                }
                this.queue.put(apiInfo);
                added = true;
            } catch (InterruptedException unused) {
                this.owner.appApi.log('D', "InterruptedException occurred while queuing the api info : %s (%s) ", new Object[]{apiInfo.getApiName(), apiInfo.getApiArg()});
            } catch (Exception unused) {
                this.owner.appApi.log('D', "Exception occurred while queuing the api info : %s (%s) ", new Object[]{apiInfo.getApiName(), apiInfo.getApiArg()});
            }
            return added;
        }

        void stopQueue() {
            if (this.queue != null) {
                this.queue.clear();
                // processing is forced on so the worker takes the marker even if processing was
                // off, and running is kept true so enqueue accepts it.
                this.running = true;
                this.processing = true;
                // Marker entry that makes the worker thread finish
                ApiInfo apiInfo = new ApiInfo();
                apiInfo.setEndOfQueue(true);
                enqueue(apiInfo);
            }
            // The worker may clear owner.appApi once it takes the marker, so it is read once.
            AppApi api = this.owner.appApi;
            if (api != null) {
                api.log('D', "Closing AppCatApiLoggerQueueManager", new Object[0]);
            }
        }

        @Override
        public void run() {
            if (this.owner.appApi != null) {
                this.owner.appApi.log('D', "Started AppCatApiLoggerQueueManager thread", new Object[0]);
            }
            // While processing is off this loop spins without blocking or sleeping. The flags are
            // volatile, so changes made from other threads are seen on the next pass.
            while (this.running) {
                try {
                    if (this.processing) {
                        // take blocks until an entry arrives, so the thread waits here only while
                        // processing is on.
                        ApiInfo apiInfo = this.queue.take();
                        if (apiInfo.isEndOfQueue()) {
                            this.running = false;
                            this.processing = false;
                        } else {
                            String apiName = apiInfo.getApiName();
                            String apiArg = apiInfo.getApiArg();
                            // Entries with an empty name or a null argument are taken off the
                            // queue but not sent.
                            if (!(apiName == null || apiName.isEmpty() || apiArg == null)) {
                                sendCatRequest(apiName, apiArg);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    if (this.owner.appApi != null) {
                        this.owner.appApi.log('D', "InterruptedException occurred while de-queuing the api info : %s ", new Object[]{e.getMessage()});
                    }
                } catch (Exception e) {
                    if (this.owner.appApi != null) {
                        this.owner.appApi.log('D', "Exception occurred while de-queuing the api info : %s ", new Object[]{e.getMessage()});
                    }
                }
            }
            // The cleanup runs only if appApi is still set, and after it httpConfig is null, so
            // sendPing refuses any ping still pending.
            if (this.owner.appApi != null) {
                this.owner.appApi.log('D', "Finished AppCatApiLoggerQueueManager thread", new Object[0]);
                this.owner.appApi = null;
                this.owner.sessionParams = null;
                this.owner.httpConfig = null;
            }
        }

        /**
         * Each call overwrites the same six keys in the shared dictionary, so pings are built one
         * after another on this thread; for example logApi("stop", 1234L) sets nol_eventtype to
         * "stop", nol_param1 to "1234", and nol_param2 is always empty.
         */
        void sendCatRequest(String apiName, String apiArg) {
            String pingUrl;
            if (this.owner.appApi != null && this.owner.sessionParams != null && apiName != null && !apiName.isEmpty() && apiArg != null) {
                Utils utils = this.owner.appApi.getUtils();
                // Without the utilities, the device and instance ids are sent as empty strings.
                String deviceId = "";
                String instanceId = "";
                if (utils != null) {
                    deviceId = utils.getDeviceId();
                    instanceId = String.valueOf(utils.getInstanceId());
                }
                String sendTime = String.valueOf(Utils.currentTimeSeconds());
                this.owner.sessionParams.put("nol_eventtype", apiName);
                this.owner.sessionParams.put("nol_param1", apiArg);
                this.owner.sessionParams.put("nol_param2", "");
                this.owner.sessionParams.put("nol_instid", instanceId);
                this.owner.sessionParams.put("nol_deviceId", deviceId);
                this.owner.sessionParams.put("nol_sendTime", sendTime);
                String catUrl = this.owner.sessionParams.get("nol_catURL");
                // A ping is sent only when nol_catURL is present and resolving it against the
                // dictionary gives a non-empty string.
                if (!(catUrl == null || catUrl.isEmpty() || (pingUrl = this.owner.sessionParams.resolve(catUrl)).isEmpty())) {
                    // Each ping uses a new CatPingTask, whose result only says whether the request
                    // was queued.
                    if (this.owner.new CatPingTask().sendPing(pingUrl)) {
                        this.owner.appApi.log('D', "CAT ping request successfully placed on async queue", new Object[0]);
                    } else {
                        this.owner.appApi.log('D', "Failed placing CAT ping request on async queue ! ", new Object[0]);
                    }
                }
            }
        }

        public void setQueueProcessing(boolean queueProcessingEnabled) {
            // The run loop reads this flag on each pass.
            this.processing = queueProcessingEnabled;
            if (this.owner.appApi != null) {
                AppApi api = this.owner.appApi;
                String message = "Disabled AppCatApiLoggerQueueManager queue processing";
                if (queueProcessingEnabled) {
                    message = "Enabled AppCatApiLoggerQueueManager queue processing";
                }
                api.log('D', message, new Object[0]);
            }
        }
    }

    /**
     * Its callbacks only log the outcome; nothing is retried.
     */
    private class CatPingTask extends AsyncRequest {
        static final String REQUEST_NAME = "CatPingRequest";
        static final int CONNECT_TIMEOUT = 2000;
        static final int READ_TIMEOUT = 2000;
        AppRequest request = null;

        CatPingTask() {
            super(REQUEST_NAME, AppCatApiLogger.this.appApi);
        }

        /**
         * Returns createRequest's result and false without it when httpConfig is gone or the URL
         * is empty; the two 2000 values match CONNECT_TIMEOUT and READ_TIMEOUT.
         */
        boolean sendPing(String catPingUrl) {
            boolean sent = false;
            if (!(AppCatApiLogger.this.httpConfig == null || catPingUrl == null || catPingUrl.isEmpty())) {
                this.request = new AppRequest(REQUEST_NAME, this, 2000, 2000, false, AppCatApiLogger.this.appApi, AppCatApiLogger.this.httpConfig);
                this.request.setHttpRequestType("POST");
                sent = this.request.createRequest(5, catPingUrl, 22, -1L);
            }
            return sent;
        }

        @Override
        public void onStart(String name, long time) {
        }

        @Override
        public void onSuccess(String name, long time, HttpResponse response) {
            // The worker may have cleared appApi by the time the response arrives, so it is
            // checked here.
            if (AppCatApiLogger.this.appApi != null) {
                AppCatApiLogger.this.appApi.log('D', "CAT ping request sent successfully !", new Object[0]);
            }
        }

        @Override
        public void onError(String name, long time, HttpResponse response, Exception exc) {
            if (AppCatApiLogger.this.appApi != null) {
                AppCatApiLogger.this.appApi.log('D', "Error occurred while sending CAT ping request !", new Object[0]);
            }
        }

        @Override
        public void onCancel(String name, long time) {
        }
    }
}
