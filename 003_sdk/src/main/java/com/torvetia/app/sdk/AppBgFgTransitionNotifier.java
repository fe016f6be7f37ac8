package com.torvetia.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Class to handle app's transition events to notify the App Background / Foreground state
 */
@SuppressWarnings("WeakerAccess")
class AppBgFgTransitionNotifier implements LifecycleObserver {

    /**
     * Eagerly created singleton; the lifecycle observer registered on the main thread is always
     * this same instance, so state set through getInstance() is the state the lifecycle callbacks
     * see.
     */
    static final AppBgFgTransitionNotifier instance = new AppBgFgTransitionNotifier();
    
    public static final int STATE_BACKGROUND = 0;
    public static final int STATE_FOREGROUND = 1;
    private int transitionState;
    private boolean lifecycleAvailable = true;
    private Context appContext = null;
    private boolean lifecycleRegistered = false;
    boolean foregroundDetected = false;
    boolean pendingPause = false;
    
    /**
     * Returns an instance of AppBgFgTransitionNotifier to handle Application's lifecycle events.
     */
    public static AppBgFgTransitionNotifier getInstance() {
        return instance;
    }
    
    /**
     * private default constructor for singleton class
     */
    private AppBgFgTransitionNotifier() {

    }
    
    /**
     * Registers the AndroidX LifecycleObserver on the main thread to handle transition events
     *
     * @param context The Context of the Application
     */
    void register(Context context) {
        // Repeated calls are no-ops once registration has succeeded; calls made before the posted
        // task runs may still post duplicate tasks, because the flag is only set inside the task.
        if (!lifecycleRegistered) {
            appContext = context;
            // The observer is added from the main looper, so this method can be called from any
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable task;
            
            // A null task skips the post entirely, leaving lifecycleRegistered false so a later
            // call can try again.
            if ( (task = createObserverTask()) != null) {
                handler.post(task);
            }
        }
    }

    /**
     * Creates and returns Runnable task for registering with the lifecycle observer
     *
     * @return Runnable  The Runnable task to be posted to main thread for registration
     */
    Runnable createObserverTask() {
       return new Runnable() {
            /**
             * Main task for registering with the process lifecycle observer
             */
            @Override
            public void run() {
                try {
                    // AndroidX support for all platforms
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(getInstance());
                } catch (Exception ignored) {
                    // Any failure to reach ProcessLifecycleOwner marks lifecycle as unsupported;
                    // callers then fall back to handling appInForeground()/appInBackground()
                    // directly.
                    lifecycleAvailable = false;
                    AppLogger.log('W', "AndroidX LifecycleObserver can not be observed. Please use androidx dependency to activate SDK auto-detection of app background/foreground state.");
                } catch( Error ignored) {
                    lifecycleAvailable = false;
                    AppLogger.log('W', "AndroidX LifecycleObserver can not be observed. Please use androidx dependency to activate SDK auto-detection of app background/foreground state.");
                } finally {
                    // Registration counts only when no throwable was caught; otherwise
                    // lifecycleRegistered stays false.
                    if (lifecycleAvailable) {
                        lifecycleRegistered = true;
                        AppLogger.log('I', "Registered LifeCycleObserver for App Background/Foreground auto-detection");
                    }
                }
            }
        };
    }

    /**
     * Listens to application's foreground lifecycle event and notifies to API for further processing
     * Precise handling of Foreground/Background transition handling by AppSDK
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void appInForegroundState() {
        // Without a context, the foreground state and foregroundDetected are left unchanged, so a
        // later ON_RESUME will try the foreground handling again.
        if (appContext != null) {
            AppLogger.log('I', "App is in foreground, auto detected by AppSDK");
            foregroundDetected = true;
            // Handling for App initialization - Foreground event will be 1st event to trigger by AppSDK.
            AppLaunchMeasurementManager.onAppForeground(appContext);
            setTransitionState(STATE_FOREGROUND);
        } else {
            AppLogger.log('W', "App is in foreground, auto detected by AppSDK. But appInForeground() call is not processed, as the application context object is invalid.");
        }
        // Cleared on every ON_START so that the next ON_STOP is not skipped as if a pause had
        // already handled it.
        pendingPause = false;
    }
    
    /**
     * Listens to application's background lifecycle event and notifies to API for further processing
     * Precise handling of Foreground/Background transition handling by AppSDK
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void appInBackgroundState() {
        // When ON_PAUSE has already run the background handling, pendingPause is set and the following
        // ON_STOP does nothing, so onAppBackground is not sent twice.
        if (!pendingPause) {
            if (appContext != null) {
                // Only a change out of foreground (or out of the initial 0-valued state being
                // already background) triggers onAppBackground; a repeated stop is just logged.
                if (transitionState != STATE_BACKGROUND) {
                    AppLogger.log('I', "App is in background, auto detected by AppSDK");
                    AppLaunchMeasurementManager.onAppBackground(appContext);
                    setTransitionState(STATE_BACKGROUND);
                } else {
                    AppLogger.log('I', "appInBackground() should not be called while it's already in background");
                }
            } else {
                AppLogger.log('W', "App is in background, auto detected by AppSDK. But appInBackground() call is not processed, as the application context object is invalid.");
            }
        }
        // Resetting here lets the next ON_RESUME run the foreground handling even when no ON_START
        // comes first.
        foregroundDetected = false;
        pendingPause = false;
    }

    /**
     * Listens to application's pause lifecycle event and notifies to API for further processing
     * Processing only work around to address precise handling of AppSDK's handling of Foreground/Background transition.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void appInPause() {
        AppLogger.log('D',"appInPause");

        // Pause is treated as going to background; the flags are set afterwards because
        // appInBackgroundState() itself clears pendingPause.
        appInBackgroundState();

        // Marks that background was already handled, so the ON_STOP that follows a pause is
        // skipped.
        pendingPause = true;
        foregroundDetected = false;
    }

    /**
     * Listens to application's resume lifecycle event and notifies to API for further processing
     * Processing only work around to address precise handling of AppSDK's handling of Foreground/Background transition.
     *
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void appInResume() {
        AppLogger.log('D',"appInResume");

        // ON_START already ran the foreground handling in a normal start; after a pause without a
        // stop only ON_RESUME arrives, so foreground is raised here.
        if( ! foregroundDetected) appInForegroundState();

        foregroundDetected = false;
        pendingPause = false;
    }

    /**
     * Provides to controller(responsible for notifying Application's foreground/background state) to set Application context.
     *
     * @param context app context
     */
    void setAppContext(Context context) {
        // The application context is kept rather than the given one, so no Activity outlives its
        // lifecycle through this singleton.
        if (context != null)
            appContext = context.getApplicationContext();
        else
            appContext = null;
    }
    
    /**
     * Returns the current recent App state
     *
     * @return  An indicator of the recent App state, either STATE_FOREGROUND or STATE_BACKGROUND
     */
    int getTransitionState() {
        return transitionState;
    }
    
    /**
     * Sets the App state
     *
     * @param currentAppTransitionState  (STATE_BACKGROUND or STATE_FOREGROUND)
     */
    void setTransitionState(int currentAppTransitionState) {
        transitionState = currentAppTransitionState;
    }
    
    /**
     * Returns True if the App is in the Foreground
     *
     * @return Returns true if App is in foreground
     */
    boolean isInForeground() {
        // Before any transition transitionState is 0, so this reports background until a foreground event
        // sets it.
        return (transitionState == STATE_FOREGROUND);
    }

    /**
     * Returns true if the lifecycle observer is supported, false otherwise
     * @return support presence
     */
    boolean isLifecycleAvailable() { return lifecycleAvailable; }
    
}
