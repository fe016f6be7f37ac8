package com.torvetia.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Observes the App Background/Foreground state transitions by using the AndroidX ProcessLifecycleOwner API.
 * This class defines a Singleton, which is registered as the observer of the process lifecycle and is used to detect the
 * App state transitions (Background/Foreground) when the AppSdk APIs appInForeground / appInBackground are not called
 * explicitly by the Client APP.
 * The detected transitions are forwarded to the DCR Static Launch measurement, which measures the App_Launch pattern of
 * the Client App.
 * The old AppSdk APIs appInForeground and appInBackground keep working alongside the auto-detection.
 */
class AppBgFgTransitionNotifier implements LifecycleObserver {
	/**
	 * Singleton instance of this class
	 */
	static final AppBgFgTransitionNotifier instance = new AppBgFgTransitionNotifier();
	
	/**
	 * Flag to check if Lifecycle observer is available
	 */
	private boolean observerAvailable = true;
	
	/**
	 * Context object to be applied for sdk using static launch feature
	 */
	private Context context = null;
	
	/**
	 * Flag to check if ProcessLifecycleOwner is registered
	 */
	private boolean registered = false;

	/**
	 * State of the application
	 */
	private int state;
	
	/**
	 * This is the state when currently in foreground
	 */
	public static final int STATE_FOREGROUND = 1;
	
	/**
	 * This is the state when currently in background
	 */
	public static final int STATE_BACKGROUND = 0;
	
	/**
	 * Flag to check if foreground state has been detected
	 */
	boolean foregroundDetected = false;
	
	/**
	 * Flag to check of on pause state has been detected
	 */
	boolean paused = false;
	
	/**
	 * This is singleton class, so its method will be used globally via an instance of this class itself.
	 * @return the singleton instance of this class
	 */
	public static AppBgFgTransitionNotifier getInstance() {
		return instance;
	}	
	
	/**
	 * Private constructor for this class, per singleton usage of this class
	 */
	private AppBgFgTransitionNotifier() {
		
	}
		
	/**
	 * This method registers the singleton instance of this class as observer of the ProcessLifecycleOwner on the main thread,
	 * so that it gets notified of the App's Background/Foreground state transitions. If the observer can not be added,
	 * the auto-detection is marked as unavailable.
	 */
	void register(final Context context) {
		// A second call is ignored only after a registration has succeeded; while the posted task
		// is still pending, a repeated call posts another task and overwrites the stored context.
		if (!registered) {
			this.context = context;
						
			// Observers must be added on the main thread, so registration is posted rather than
			// run inline; until the task runs, lifecycle events are not delivered and registered
			// stays false.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
			    @Override
			    public void run() {
			    	try {
			    		// Both Exception and Error are caught below, so a missing AndroidX
			    		// lifecycle library (which surfaces as a linkage Error) disables
			    		// auto-detection instead of crashing the app.
			    		ProcessLifecycleOwner.get().getLifecycle().addObserver(AppBgFgTransitionNotifier.getInstance());
			    	} catch (Exception e) {
			    		observerAvailable = false;
			    		AppLogger.log('W', "AndroidX LifecycleObserver can not be observed. Please use androidx dependency to activate SDK auto-detection of app background/foreground state.");
			    	} catch (Error e) {
			    		observerAvailable = false;
			    		AppLogger.log('W', "AndroidX LifecycleObserver can not be observed. Please use androidx dependency to activate SDK auto-detection of app background/foreground state.");
			    	} finally {
			    		// registered is set only on success, so after a failure a later register
			    		// call will try again, while observerAvailable stays false.
			    		if(observerAvailable) {
			    		registered = true;
			    		AppLogger.log('I', "Registered LifeCycleObserver for App Background/Foreground auto-detection");	
			    		}
			    	}
			    }
			};
			if (mainHandler != null && myRunnable != null) {
				mainHandler.post(myRunnable);
			}
		}
	}
	
	/**
	 * This method handles the App going to foreground and forwards it to the launch measurement
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	void appInForegroundState() {
        // app moved to foreground
		if (this.context != null) {
			AppLogger.log('I', "App is in foreground, auto detected by AppSDK");
			// appInResume checks this flag, so ON_START followed by ON_RESUME handles the
			// foreground only once.
			foregroundDetected = true;
			AppLaunchMeasurementManager.onAppForeground(this.context);
			setTransitionState(STATE_FOREGROUND);
		} else {
			AppLogger.log('W', "App is in foreground, auto detected by AppSDK. But appInForeground() call is not processed, as the application context object is invalid.");
		}
		// paused is cleared even when the context is null, so a following ON_STOP is not skipped.
		paused = false;
	}
	
	/**
	 * 	This method handles the App going to background and forwards it to the launch measurement
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	void appInBackgroundState() {
		// ON_PAUSE has already run the background handling and set paused, so the ON_STOP that
		// follows it does nothing here; this keeps a pause/stop pair from handling the background
		// twice.
		if(paused) {
			
		} else {
			if (this.context != null) {
				// Duplicate background events are dropped so that the stored foreground end time
				// is not overwritten by a later timestamp.
				if (state != STATE_BACKGROUND) {
					AppLogger.log('I', "App is in background, auto detected by AppSDK");
					AppLaunchMeasurementManager.onAppBackground(this.context);
		            setTransitionState(STATE_BACKGROUND);	
				} else {
					AppLogger.log('I', "appInBackground() should not be called while it's already in background");
				}
			} else {
				AppLogger.log('W', "App is in background, auto detected by AppSDK. But appInBackground() call is not processed, as the application context object is invalid.");
			}	
		}
		foregroundDetected = false;
		paused = false;
	}
	
	/**
	 * This lifecycle method listens to the app's onPause event, invokes the background handling and it is assumed that
	 * the  app is in the background state.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	void appInPause() {
		AppLogger.log('D',"appInPause");
		// The background is handled at pause, before ON_STOP arrives; paused is set after the call
		// so that this call itself is not skipped.
		appInBackgroundState();
		paused = true;
		foregroundDetected = false;
	}
	
	/**
	 * This lifecycle method listens to the app's onResume event, invokes the foreground handling if it has not been
	 * detected yet and it is assumed that the  app is in the foreground state.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void appInResume() {
		AppLogger.log('D',"appInResume");
		// After a pause without a stop (for example a dialog over the app), no ON_START follows,
		// so the foreground must be handled here; after ON_START it has already been handled.
		if(!foregroundDetected) {
			appInForegroundState();
		}
		foregroundDetected = false;
		paused = false;
	}

	/**
	 * This method set the context of application which will be used to apply on App state change
	 * @param context
	 */
	void setAppContext(Context context) {
		if (context != null) {
			// Only the application context is kept, so that this process-wide singleton does not
			// hold an Activity; null clears it, and the lifecycle handlers then only log.
			this.context = context.getApplicationContext(); 
		} else {
			this.context = null;
		}
	}

	/**
	 * Get the state 
	 * 
	 * @return - State of the application
	 */
	int getTransitionState() {
		return state;
	}

	/**
	 * This method set the state of the application
	 * 
	 * @param state
	 */
	void setTransitionState(int state) {
		this.state = state;
	}

	/**
	 * Checks if is in foreground.
	 *
	 * @return true, if is in foreground
	 */
	boolean isInForeground() {
		return (state == STATE_FOREGROUND);
	}
	
	/**
	 * Checks if LifeCycle Observer is Available
	 * @return true if Lifecycle Observer is available 
	 */
	boolean isLifecycleAvailable() {
		return observerAvailable;
	}
}
