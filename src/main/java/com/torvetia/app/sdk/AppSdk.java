package com.torvetia.app.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * The measurement SDK as an app uses it: created with the app's info (appid, appname, sfcode,
 * ...), it loads its config and measures the sessions that the app reports.
 */
public class AppSdk {
    private static AppBgFgTransitionNotifier bgFgTransitionNotifier = null;
    private final AppApi appApi;

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        this(context, appInfo != null ? appInfo.toString() : null, notifier, false);
    }

    AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier, boolean eventTracker) {
        this(context, appInfo != null ? appInfo.toString() : null, notifier, eventTracker);
    }

    AppSdk(Context context, String appInfo, IAppNotifier notifier, boolean eventTracker) {
        AppApi api = null;
        try {
            AppLaunchMeasurementManager.initPrefs(context.getApplicationContext());
            registerLifeCycleObserver(context.getApplicationContext());
            api = new AppApi(context, appInfo, notifier);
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

    AppApi getAppApi() {
        return appApi;
    }

    /**
     * True once the instance has started and its config has been loaded.
     */
    public boolean isValid() {
        return appApi != null && appApi.getConfig().isReady();
    }

    public void play(JSONObject channelInfo) {
        event(SessionController.EVENT_PLAY, channelInfo != null ? channelInfo.toString() : "{}");
    }

    public void loadMetadata(JSONObject metadata) {
        event(SessionController.EVENT_METADATA, metadata != null ? metadata.toString() : null);
    }

    public void setPlayheadPosition(long position) {
        event(SessionController.EVENT_PLAYHEAD, String.valueOf(position));
    }

    /**
     * Sends an ID3 tag of the stream; tags that fail the validation are dropped.
     */
    public void sendID3(String id3) {
        if (appApi != null) {
            String tag = appApi.getParamResolver().validateId3Tag(id3);
            if (!tag.isEmpty()) {
                event(SessionController.EVENT_ID3, tag);
            }
        }
    }

    public void stop() {
        event(SessionController.EVENT_STOP, "");
    }

    public void end() {
        event(SessionController.EVENT_END, "");
    }

    private void event(int event, String data) {
        if (appApi != null) {
            appApi.getSessionController().onEvent(event, data);
        }
    }

    public void close() {
        if (appApi != null) {
            appApi.close();
        }
    }
}
