/*
 * Builds and owns the parts of one measurement instance; each part receives this object and
 * reaches the others through its getters. The constructor parses and normalises the init JSON and
 * creates the stores, request manager, processors, session controller and config. It then starts
 * network monitoring for a new application context, wires the pending-ping uploader to the DCR
 * processor and registers the instance under its id, while close undoes the registration and shuts
 * the parts down. The logging helpers format through Logger and, when given a code, also pass the
 * message to the app's notifier.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core of one AppSdk instance: logging to the app's notifier, the config, the dictionary
 * helpers, the ping store and the request manager, the processors and the session controller.
 */
public class AppApi {
    private static final int MAX_CONCURRENT_REQUESTS = 2;
    /** The application whose network SendPolicy watches. */
    private static Context monitoredContext = null;

    private final Context context;
    private final IAppNotifier notifier;
    private final String initParamsJson;
    private final String appId;
    private final Utils utils;
    private final ParamResolver paramResolver;
    private final DeviceInfo deviceInfo;
    private final AppConfig config;
    private final PingDatabase pingDatabase;
    private final AppRequestManager requestManager;
    private final DcrProcessor dcrProcessor;
    private final SessionController sessionController;
    private final Notifier taskNotifier;
    private final AppCatApiLogger catApiLogger;
    private boolean optedOut = false;

    AppApi(Context context, String initParams, IAppNotifier notifier) throws JSONException {
        // The application context is kept when there is one; this is the value compared with
        // monitoredContext below.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.notifier = notifier;
        this.utils = new Utils(this);
        this.paramResolver = new ParamResolver(this);
        // Invalid init JSON throws JSONException out of the constructor; AppSdk catches it and is
        // left without an instance.
        JSONObject init = new JSONObject(initParams);
        paramResolver.normalizeInitParams(init);
        this.initParamsJson = init.toString();
        // An init object without appid gives an empty id, which is still passed to the ping store.
        this.appId = init.optString("appid", "");
        this.deviceInfo = new DeviceInfo();
        this.pingDatabase = new PingDatabase(this.context, appId);
        this.requestManager = new AppRequestManager(MAX_CONCURRENT_REQUESTS, this);
        this.dcrProcessor = new DcrProcessor(this);
        this.sessionController = new SessionController(this);
        this.config = new AppConfig(this);
        this.catApiLogger = new AppCatApiLogger(this, this.context);
        catApiLogger.initQueueManager();
        // The class lock makes the check and the update one step across instances; only the last
        // context is remembered, so a second instance on the same application context does not
        // start monitoring again.
        synchronized (AppApi.class) {
            if (monitoredContext != this.context) {
                SendPolicy.getInstance().startMonitoring(this.context);
                monitoredContext = this.context;
            }
        }
        this.taskNotifier = new Notifier(this);
        dcrProcessor.setCompletionListener(new PendingPingUploader(taskNotifier, PendingPingUploader.MIN_INTERVAL_MS, this));
        taskNotifier.activateTask(PendingPingUploader.TASK_NAME);
        // Registered last, after every part exists; close removes this entry first.
        Utils.getAppApis().put(utils.getInstanceId(), this);
    }

    void close() {
        Utils.getAppApis().remove(utils.getInstanceId());
        taskNotifier.cancel();
        catApiLogger.disableLogging();
        requestManager.close();
        pingDatabase.close();
    }

    void log(char level, String format, Object... args) {
        Logger.log(level, format, args);
    }

    /**
     * Logs the message and hands it to the app's notifier under the given code.
     */
    void logWithCode(int code, char level, String format, Object... args) {
        String message = Logger.log(level, format, args);
        if (notifier != null) {
            notifier.onAppSdkEvent(Utils.currentTimestamp(), code, message);
        }
    }

    void logException(Throwable e, char level, String format, Object... args) {
        // String.valueOf prints null for a null throwable; for example, format x %d with 3 and an
        // IOException boom logs x 3 (java.io.IOException: boom).
        Logger.log(level, "%s (%s)", Logger.format(format, args), String.valueOf(e));
    }

    void logException(Throwable e, int code, char level, String format, Object... args) {
        logWithCode(code, level, "%s (%s)", Logger.format(format, args), String.valueOf(e));
    }

    Context getContext() {
        return context;
    }

    String getAppId() {
        return appId;
    }

    String getInitParamsJson() {
        return initParamsJson;
    }

    AppConfig getConfig() {
        return config;
    }

    Utils getUtils() {
        return utils;
    }

    ParamResolver getParamResolver() {
        return paramResolver;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    PingDatabase getPingDatabase() {
        return pingDatabase;
    }

    AppRequestManager getRequestManager() {
        return requestManager;
    }

    DcrProcessor getDcrProcessor() {
        return dcrProcessor;
    }

    SessionController getSessionController() {
        return sessionController;
    }

    AppCatApiLogger getAppCatApiLogger() {
        return catApiLogger;
    }

    /**
     * The ad that the app reported has stopped: its measurement stops.
     */
    void onAdStop() {
        // The same session event as AppSdk.stop, without that method's API-call logging.
        sessionController.onEvent(SessionController.EVENT_STOP, "");
    }

    boolean isOptedOut() {
        return optedOut;
    }

    void setOptedOut(boolean optedOut) {
        this.optedOut = optedOut;
    }
}
