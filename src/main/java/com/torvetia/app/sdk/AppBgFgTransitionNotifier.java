package com.torvetia.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

@SuppressWarnings("JavadocReference")
class AppBgFgTransitionNotifier implements LifecycleObserver {

    /**
     * Static defined instance of AppBgFgTransitionNotifier
     */
    static final AppBgFgTransitionNotifier instance = new AppBgFgTransitionNotifier();

    /**
     * To be used with {@link #setTransitionState(int)}.
     */
    public static final int STATE_BACKGROUND = 0;

    /**
     * To be used with {@link #setTransitionState(int)}.
     */
    public static final int STATE_FOREGROUND = 1;

    /**
     * Flag which indicates that androidx lifecycle functionality is available
     */
    private boolean lifecycleAvailable = true;

    /**
     * Application context
     */
    private Context appContext = null;

    /**
     * Flag which indicates that notifier is active and attached to the ProcessLifecycleOwner
     * to deliver app transition state
     */
    private boolean lifecycleRegistered = false;

    /**
     * Keeps current transition state if app is in background or foreground
     */
    private int transitionState;

    /**
     * Keeps if app went to Foreground
     */
    boolean foregroundDetected = false;

    /**
     * Keeps if app is paused
     */
    boolean pendingPause = false;

    /**
     * Return this singleton instance of {@link AppBgFgTransitionNotifier}
     * <p>
     *
     * @return {@link AppBgFgTransitionNotifier} static instance
     */
    public static AppBgFgTransitionNotifier getInstance() {
        return instance;
    }

    /**
     * Private constructor
     */
    private AppBgFgTransitionNotifier() {}

    /**
     * Register LifeCycleObserver to the ProcessLifecycleOwner on the main thread
     *
     * @param contextObj
     */
    void register(Context contextObj) {
        // lifecycleRegistered becomes true only once the posted task has run on the main thread. A
        // second call made before that runs passes this check and posts another task.
        if (!lifecycleRegistered) {
            // The context is kept as passed; setAppContext, by contrast, stores
            // getApplicationContext().
            appContext = contextObj;
            // Lifecycle observers must be added on the main thread, so the work is posted to the
            // main looper rather than run on the calling thread.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable task;
            if ((task = createObserverTask()) != null)
                handler.post(task);
        }
    }

    /**
     * Create observer task to execute in UI thread
     */
    @SuppressWarnings("Convert2Lambda")
    Runnable createObserverTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Get ProcessOwner instance
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(AppBgFgTransitionNotifier.getInstance());
                } catch (Exception e1) {
                    // Once cleared, lifecycleAvailable is never set back to true, so later
                    // registrations cannot report success.
                    lifecycleAvailable = false;
                    Logger.log('W',
                             "AndroidX LifecycleObserver can not be observed. Please use androidx dependency to activate SDK auto-detection of app background/foreground state.");
                } catch (Error e2) {
                    lifecycleAvailable = false;
                    Logger.log('W',
                             "AndroidX LifecycleObserver can not be observed. Please use androidx dependency to activate SDK auto-detection of app background/foreground state.");
                } finally {
                    // If detected androidx lifecycle functionality is available
                    if (lifecycleAvailable) {
                        lifecycleRegistered = true;
                        Logger.log('I',
                                 "Registered LifeCycleObserver for App Background/Foreground auto-detection");
                    }
                }
            }
        };
    }

    /**
     * Handler called when app is moving to foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void appInForegroundState() {
        // If context is not null
        if (appContext != null) {
            Logger.log('I', "App is in foreground, auto detected by AppSDK");
           foregroundDetected = true;
            // Unlike the background path, there is no state check here, so every ON_START with a
            // context calls onAppForeground, even when already in foreground.
            AppLaunchMeasurementManager.onAppForeground(appContext);
            // Keep current app transition state
            setTransitionState(STATE_FOREGROUND);
        } else {
            Logger.log('W',
                     "App is in foreground, auto detected by AppSDK. But appInForeground() call is not processed, as the application context object is invalid.");
        }
        // This is cleared even when there is no context, so a later ON_STOP is not suppressed by
        // an old pause.
        pendingPause = false;
    }

    /**
     * Handler called if the app gets backgrounded
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void appInBackgroundState() {
        // A pause already ran this background step and set pendingPause, so the ON_STOP that
        // follows is skipped here and only clears the flags; this stops onAppBackground from
        // firing twice.
        if (!pendingPause) {
            // If context is not null
            // and application is not already in background
            if (appContext != null) {
                // transitionState starts at 0, which is STATE_BACKGROUND, so a stop seen before
                // any foreground is logged and ignored.
                if (transitionState != STATE_BACKGROUND) {
                    Logger.log('I', "App is in background, auto detected by AppSDK");
                    AppLaunchMeasurementManager.onAppBackground(appContext);
                    // Keep current app transition state
                    setTransitionState(STATE_BACKGROUND);
                } else {
                    Logger.log('I', "appInBackground() should not be called while it's already in background");
                }
            } else {
                Logger.log('W',
                         "App is in background, auto detected by AppSDK. But appInBackground() call is not processed, as the application context object is invalid.");
            }
        }

        // Every stop clears both flags, so the next start and resume begin from a clean state.
        foregroundDetected = false;
        pendingPause = false;
    }

    /**
     * Handler called when either the app gets backgrounded or another activity comes into the
     * foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void appInPause() {
        Logger.log('D', "appInPause");
        // Background is reported at pause time, before ON_STOP. pendingPause must be set after
        // this call, because appInBackgroundState clears it on exit.
        appInBackgroundState();
        pendingPause = true;
        foregroundDetected = false;
    }

    /**
     * Handler called when any activity is resuming
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void appInResume() {
        Logger.log('D', "appInResume");
        // ON_START has just set foregroundDetected, so this ON_RESUME does not report foreground a
        // second time. A resume that follows a pause, with no start in between, does report it.
        if (!foregroundDetected) {
            appInForegroundState();
        }
        foregroundDetected = false;
        pendingPause = false;
    }

    /**
     * Set application context in which SDK in being initialized
     *
     * @param contextObj
     *            Pass application context in which SDK is being used
     */
    void setAppContext(Context contextObj) {
        if (contextObj != null) {
            // Only the application context is stored, so a passed Activity is not held for the
            // life of this singleton.
            appContext = contextObj.getApplicationContext();
        } else {
            appContext = null;
        }
    }

    /**
     * get current app transition state
     */
    int getTransitionState() {
        return transitionState;
    }

    /**
     * Set current app transition state
     *
     * @param currentAppTransitionState
     *            Pass current app transition state
     */
    void setTransitionState(int currentAppTransitionState) {
        transitionState = currentAppTransitionState;
    }

    /**
     * Return either app is in Foreground or Background based on transition state
     *
     * @return boolean
     *         true if app is in foreground else false
     */
    boolean isInForeground() {
        if (transitionState == STATE_FOREGROUND) {
            return true;
        }
        return false;
    }

    /**
     * Return if androidx lifecycle functionality is available in project or not
     *
     * @return boolean
     *         true if available else false
     */
    boolean isLifecycleAvailable() {
        return lifecycleAvailable;
    }
}
