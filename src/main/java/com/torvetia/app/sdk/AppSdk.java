package com.torvetia.app.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * The measurement SDK as an app uses it: created with the app's info (appid, appname, sfcode,
 * ...), it loads its config and measures the sessions that the app reports.
 */
public class AppSdk {
    static final String OPT_OUT_URL = "nielsenappsdk://1";
    static final String OPT_IN_URL = "nielsenappsdk://0";

    /**
     * Shared by every instance in the process; set at most once, by registerLifeCycleObserver, and
     * never cleared here.
     */
    private static AppBgFgTransitionNotifier bgFgTransitionNotifier = null;
    private final AppApi appApi;

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        // The public path always passes eventTracker as false; a null appInfo is passed on as a
        // null string.
        this(context, appInfo != null ? appInfo.toString() : null, notifier, false);
    }

    AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier, boolean eventTracker) {
        this(context, appInfo != null ? appInfo.toString() : null, notifier, eventTracker);
    }

    /**
     * This constructor never throws. Any exception during startup is logged and sent to the
     * notifier as event code 9 with the current timestamp, and appApi stays null. The instance
     * methods then return false or "", or do nothing.
     */
    AppSdk(Context context, String appInfo, IAppNotifier notifier, boolean eventTracker) {
        AppApi api = null;
        try {
            // Both steps run before AppApi is built and use the application context. The observer
            // stays registered even if the config later fails to load.
            AppLaunchMeasurementManager.initPrefs(context.getApplicationContext());
            registerLifeCycleObserver(context.getApplicationContext());
            api = new AppApi(context, appInfo, notifier);
            // A config that does not load closes the half-built AppApi and leaves the instance in
            // the same null state as an exception.
            if (!api.getConfig().load()) {
                api.close();
                api = null;
            }
        } catch (Exception e) {
            Logger.log('E', "Could not start the SDK (%s)", String.valueOf(e));
            if (notifier != null) {
                notifier.onAppSdkEvent(Utils.currentTimestamp(), 9, "Could not start the SDK: " + e);
            }
        }
        this.appApi = api;
    }

    /**
     * Attaches the app background/foreground observer to the process lifecycle, once.
     */
    static synchronized void registerLifeCycleObserver(Context context) {
        if (bgFgTransitionNotifier == null) {
            bgFgTransitionNotifier = AppBgFgTransitionNotifier.getInstance();
            bgFgTransitionNotifier.register(context);
        }
    }

    static synchronized AppBgFgTransitionNotifier getAppBgFgTransitionNotifier() {
        return bgFgTransitionNotifier;
    }

    public static String getMeterVersion() {
        return AppConstants.VERSION_NAME;
    }

    AppApi getAppApi() {
        return appApi;
    }

    AppCatApiLogger getAppCatApiLogger() {
        return appApi != null ? appApi.getAppCatApiLogger() : null;
    }

    private void logApi(String name, String argument) {
        if (appApi != null) {
            // Before a successful start nothing is logged either, since the logger lives in
            // AppApi.
            appApi.getAppCatApiLogger().logApi(name, argument);
        }
    }

    /**
     * True when the instance has started and its config has not failed.
     */
    public boolean isValid() {
        logApi(AppCatApiLogger.isValidApiName, "");
        return appApi != null && !appApi.getConfig().isFailed();
    }

    public void play(JSONObject channelInfo) {
        // A null channel info is sent as "{}", while loadMetadata passes a null on as null.
        String info = channelInfo != null ? channelInfo.toString() : "{}";
        logApi(AppCatApiLogger.playApiName, info);
        event(SessionController.EVENT_PLAY, info);
    }

    public void loadMetadata(JSONObject metadata) {
        String data = metadata != null ? metadata.toString() : null;
        logApi(AppCatApiLogger.loadMetadataApiName, data);
        event(SessionController.EVENT_METADATA, data);
    }

    public void setPlayheadPosition(long position) {
        logApi(AppCatApiLogger.setPlayheadPositionApiName, String.valueOf(position));
        event(SessionController.EVENT_PLAYHEAD, String.valueOf(position));
    }

    /**
     * Sends an ID3 tag of the stream; tags that fail the validation are dropped.
     */
    public void sendID3(String id3) {
        logApi(AppCatApiLogger.sendId3ApiName, id3);
        if (appApi != null) {
            // A tag that the resolver reduces to an empty string is dropped without an event.
            String tag = appApi.getParamResolver().validateId3Tag(id3);
            if (!tag.isEmpty()) {
                event(SessionController.EVENT_ID3, tag);
            }
        }
    }

    public void stop() {
        logApi(AppCatApiLogger.stopApiName, "");
        event(SessionController.EVENT_STOP, "");
    }

    public void end() {
        logApi(AppCatApiLogger.endApiName, "");
        event(SessionController.EVENT_END, "");
    }

    /**
     * Ends the measurement of the static content: it stops like a session.
     */
    public void staticEnd() {
        logApi(AppCatApiLogger.staticEndApiName, "");
        // This sends EVENT_STOP, not EVENT_END, so the session controller sees the same event as
        // stop().
        event(SessionController.EVENT_STOP, "");
    }

    /**
     * Puts the OTT values into the dictionaries that the pings are built from.
     */
    public void updateOTT(JSONObject ottData) {
        String data = ottData != null ? ottData.toString() : "{}";
        logApi(AppCatApiLogger.updateOttApiName, data);
        event(SessionController.EVENT_OTT, data);
    }

    /**
     * Opts the user out with nielsenappsdk://1 and back in with nielsenappsdk://0; false for any
     * other value.
     */
    public boolean userOptOut(String optOutUrl) {
        logApi(AppCatApiLogger.userOptOutApiName, String.valueOf(optOutUrl));
        if (appApi == null || optOutUrl == null) {
            return false;
        }
        // Matching trims spaces and ignores case, so an upper-case value with a trailing space
        // still counts.
        boolean optOut = optOutUrl.trim().equalsIgnoreCase(OPT_OUT_URL);
        if (!optOut && !optOutUrl.trim().equalsIgnoreCase(OPT_IN_URL)) {
            appApi.log('W', "Unknown opt-out value (%s)", optOutUrl);
            return false;
        }
        // Opting back in passes false here too, which clears the launch manager's disabled flag.
        appApi.setOptedOut(optOut);
        AppLaunchMeasurementManager.setSdkDisabled(optOut);
        return true;
    }

    public boolean getOptOutStatus() {
        logApi(AppCatApiLogger.getOptOutStatusApiName, "");
        return appApi != null && appApi.isOptedOut();
    }

    /**
     * The opt-out page of the config (nol_optoutURL), "" before the config is loaded.
     */
    public String userOptOutURLString() {
        logApi(AppCatApiLogger.userOptOutUrlApiName, "");
        AppDictionary config = appApi != null ? appApi.getConfig().getDictionary() : null;
        return config == null ? "" : config.parse(config.getParam("nol_optoutURL"));
    }

    /**
     * The id that the pings carry as nol_uid.
     */
    public String getDemographicId() {
        logApi(AppCatApiLogger.getDemographicIdApiName, "");
        return appApi != null ? appApi.getUtils().getUserId() : "";
    }

    private void event(int event, String data) {
        if (appApi != null) {
            // Events reach the session controller only after a successful start; otherwise they
            // are dropped.
            appApi.getSessionController().onEvent(event, data);
        }
    }

    public void close() {
        logApi(AppCatApiLogger.closeApiName, "");
        if (appApi != null) {
            appApi.close();
        }
    }
}
