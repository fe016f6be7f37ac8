package com.torvetia.app.sdk;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

/**
 * This class handles logging the CAT api information.
 * 
 */

class AppCatApiLogger implements LoggingToggle {
	
	/**
	 * Unset differs from disabled: logApi accepts entries while unset but drops them once
	 * disabled.
	 */
	private static final int STATE_UNSET = -1;
	private static final int STATE_ENABLED = 1;
	private static final int STATE_DISABLED = 0;
	
	/**
	 * Reference of the AppApi object
	 */
	private AppApi appApi;
	
	/**
	 * Reference of the queue manager
	 */
	private QueueManager queueManager;
	
	/**
	 * Reference of the catParams object
	 */
	private AppDictionary catParams;
	
	/**
	 * Request manager used for the CAT ping requests
	 */
	private AppRequestManager requestManager;
	
	/**
	 * Logging state
	 */
	private int loggingState = STATE_UNSET;
	
	/**
	 * Constants for Api names.
	 */
	static final String playApiName = "play";
	
	static final String trackEventApiName = "trackEvent";
	
	static final String loadMetadataApiName = "loadMetadata";
	
	static final String setPlayheadPositionApiName = "setPlayheadPosition";
	
	static final String sendId3ApiName = "sendID3";
	
	static final String stopApiName = "stop";
	
	static final String endApiName = "end";
	
	static final String appDisableApiName = "appDisableApi";
	
	static final String getAppDisableApiName = "getAppDisable";
	
	static final String userOptOutApiName = "userOptOut";
	
	static final String userOptOutUrlApiName = "userOptOutURLString";
	
	static final String getOptOutStatusApiName = "getOptOutStatus";
	
	static final String getNielsenIdApiName = "getNielsenId";
	
	static final String getDeviceIdApiName = "getDeviceId";
	
	static final String getVendorIdApiName = "getVendorId";
	
	static final String getDemographicIdApiName = "getDemographicId";
	
	static final String updateOttApiName = "updateOTT";
	
	static final String appInForegroundApiName = "appInForeground";
	
	static final String appInBackgroundApiName = "appInBackground";
	
	static final String getLastEventApiName = "getLastEvent";
    
    static final String getLastErrorApiName = "getLastError";
    
    static final String isValidApiName = "isValid";
    
    static final String suspendApiName = "suspend";
    
    static final String closeApiName = "close";
    
    static final String getFirstPartyIdApiName = "getFirstPartyId";
    
    static final String trackViewabilityApiName = "trackViewability";
    
    static final String staticEndApiName = "staticEnd";
	
	/**
	 * Constructor for the AppCatApiLogger.
	 * 
	 * @param api : instance of the AppApi
	 * @param context : application context
	 */
	AppCatApiLogger(AppApi api, Context context) {
		appApi = api;
		// The request manager is created once and shared by every ping, across queue threads.
		requestManager = new AppRequestManager(AppRequestManager.defaultMaxConnections, api);
	}
	
	/**
	 * This method will construct the required CAT parameters.
	 * 
	 * @return the CAT parameters, or null if they are not available
	 */
	private AppDictionary buildCatParams() {
		
		AppDictionary catObj = null;
		if(appApi != null) {
			AppConfig cfg = appApi.getConfig();
			if(cfg != null) {
				AppDictionary configDictionary = cfg.getDictionary();
				if(configDictionary != null) {
					catObj = new AppDictionary(configDictionary, appApi);
				}
			}
		}
		
		return catObj;
	}
	
	/**
	 * Method to initialize the queueManager.
	 */
	void initQueueManager() {
		this.queueManager = createQueueManager();
	}
	
	/**
	 * This method will start the cat api queue manager thread.
	 */
	void startQueueManager() {
		// A Thread can be started only once, so an already running manager is left alone, and a
		// manager that has finished is replaced by a new one from initQueueManager().
		if(queueManager != null && queueManager.getState() == Thread.State.TERMINATED) {
			initQueueManager();
		}
		if(queueManager != null && !queueManager.isAlive()) {
			queueManager.start();
		}
	}
	
	/**
	 * Method to create a new instance of the QueueManager object.
	 * 
	 * @return the new queue manager
	 */
	QueueManager createQueueManager() {
		return new QueueManager();
	}
    
	/**
	 * This method will queue the given api information.
	 * 
	 * @param apiName : api name
	 */
	void logApi(String apiName) {
		// An empty argument is valid; only a null argument is rejected by the string overload.
		logApi(apiName, "");
	}
	
	/**
	 * This method will queue the given api information.
	 * 
	 * @param apiName : api name
	 * @param apiArg : api argument
	 */
	void logApi(String apiName, long apiArg) {
		
		logApi(apiName, String.valueOf(apiArg));
	}
	
	/**
	 * This method will queue the given api information.
	 *
	 * @param apiName : api name
	 * @param apiArg : api argument
	 */
	void logApi(String apiName, boolean apiArg) {
		
		logApi(apiName, String.valueOf(apiArg));
	}
	
	/**
	 * This method will queue the given api information.
	 *
	 * @param apiName : api name
	 * @param apiArg : api argument
	 */
	void logApi(String apiName, JSONObject apiArg) {
		
		// A null JSON argument is dropped rather than logged as an empty argument.
		if(apiArg != null) {
			logApi(apiName, apiArg.toString());
		}
	}
	
	/**
	 * This method will queue the given api information.
	 * 
	 * @param apiName : api name
	 * @param apiArg : api argument
	 */
	void logApi(String apiName, String apiArg) {
		
		// check for api name and api argument   OR  logging state
        if((apiName == null || apiName.isEmpty() || apiArg == null) ||
       	   (queueManager == null || (loggingState != STATE_UNSET && loggingState != STATE_ENABLED))) {
        	return;
        }

        ApiInfo info = new ApiInfo();
        info.setApiName(apiName);
        info.setApiArg(apiArg);

        // enqueue
        boolean result = queueManager.enqueue(info);
        // The enqueue result is only logged; a rejected entry is not retried.
        if(appApi != null) {
	        if(result) {
	        	appApi.log('D', "Successfully added the api info to queue ", new Object[] { });
	        } else {
	        	appApi.log('D', "Failed to add the api info to queue ", new Object[] { });
	        }
        }
	}
	
	/**
	 * This method will instruct the queue manager to stop.
	 */
	void stopQueueManager() {
		if(queueManager != null) {
			queueManager.shutdown();
		}
	}
	
	/**
	 * This method will enable or disable the queue processing
	 * 
	 * @param process : enable queue processing
	 */
	void setQueueProcessing(boolean process) {
		if(queueManager != null) {
			if(process) {
				// Parameters are rebuilt each time processing is enabled so the latest config
				// dictionary is used; if the config or its dictionary is missing, catParams
				// becomes null and sendToCat silently skips every entry.
				catParams = buildCatParams();
			}
			
			queueManager.setQueueProcessing(process);
		}
	}

    /**
     * This method will enable logging.
     */
    @Override
    public void enableLogging() {
        // The state is set before the thread is started so entries logged from now on pass the
        // state check in logApi.
        loggingState = STATE_ENABLED;

        if(appApi != null) {
            appApi.log('D', "CAT logging is enabled ! ", new Object[] { });

	        // start the queue manager
	        startQueueManager();
	        
	        // enable queue processing
	        setQueueProcessing(true);
        }
    }

    /**
     * This method will disable logging.
     */
    @Override
    public void disableLogging() {
        // Setting the state first makes logApi reject new entries while the queue is being drained
        // for shutdown.
        loggingState = STATE_DISABLED;

        if(appApi != null) {
            appApi.log('D', "CAT logging is disabled ! ", new Object[] { });
        }
        
        // shutdown the queue manager
        stopQueueManager();
    }
	
	/**
	 * Class to hold the api name and the api argument value.
	 * 
	 */
	static class ApiInfo {
		
		/**
		 * Instance variables
		 */
		private String apiName; // name of the API
		private String apiArg; // argument of the API
		/**
		 * True only for the marker added by shutdown(); it tells run() to exit.
		 */
		private boolean endOfQueue;
		
		/**
		 * Fields start empty rather than null; an entry with an empty name is never sent.
		 */
		public ApiInfo() {
			apiName = "";
			apiArg = "";
		}
		
		String getApiName() {
			return apiName;
		}
		
		void setApiName(String apiName) {
			this.apiName = apiName;
		}
		
		String getApiArg() {
			return apiArg;
		}
		
		void setApiArg(String apiArg) {
			this.apiArg = apiArg;
		}
		
		boolean isEndOfQueue() {
			return endOfQueue;
		}
		
		void setEndOfQueue(boolean endOfQueue) {
			this.endOfQueue = endOfQueue;
		}
	}
	
	/**
	 * This class will be responsible for managing the queue.
	 */
	class QueueManager extends Thread {
		
		/**
		 * Constants
		 */
		private static final int MAX_QUEUE_SIZE = 60;
		
		/**
		 * Instance variables
		 */
		private volatile boolean running;
		private volatile boolean processingEnabled;
		BlockingQueue<ApiInfo> apiQueue;
		
		/**
		 * Constructor for the AppCatApiLoggerQueueManager
		 */
		QueueManager() {
			super();
			running = true;
			processingEnabled = false; 
			
			// create the blocking queue
			apiQueue = new ArrayBlockingQueue<ApiInfo>(MAX_QUEUE_SIZE);
		}

		/**
		 * This method will queue the given api information.
		 * 
		 * @param info the api information to queue
		 * @return true if the information was queued
		 */
		boolean enqueue(ApiInfo info) {
			boolean result = false;
			if(running && apiQueue != null && info != null) {
				try {
					// check for the queue size 
					if(apiQueue.size() >= MAX_QUEUE_SIZE) {
						apiQueue.clear();
					}
					apiQueue.put(info);
					result = true;
	
				} catch(InterruptedException ex) {
					appApi.log('D', "InterruptedException occurred while queuing the api info : %s " + 
					                         "(%s) ", info.getApiName(), info.getApiArg());
					
				} catch (Exception ex) {
					appApi.log('D', "Exception occurred while queuing the api info : %s " + 
								          "(%s) ", info.getApiName(), info.getApiArg());
				}
			}
			
			return result;
		}
		
		/**
		 * This method will instruct this thread to stop.
		 */
		void shutdown() {
			if(apiQueue != null) {
				// de-queue all the contents of the list
				apiQueue.clear();
			}
			// A thread that was never started has nothing to stop: an end marker left in its
			// queue would stop it as soon as enableLogging starts it.
			if(apiQueue != null && isAlive()) {
				// Both flags are forced true so the end marker can still be enqueued (enqueue
				// requires running) and so run() will take() it even if processing was disabled;
				// otherwise the thread would spin without ever seeing the marker.
				running = true;
				processingEnabled = true;
				// enqueue a dummy value for stopping the queue
				ApiInfo info = new ApiInfo();
				info.setEndOfQueue(true);
				enqueue(info);
			}
			
			if(appApi != null) {
				appApi.log('D', "Closing AppCatApiLoggerQueueManager", new Object[] { });
			}
		}

		/**
		 * This method is called when the thread is started.
		 */
		public void run() {
			if(appApi != null) {
				appApi.log('D', "Started AppCatApiLoggerQueueManager thread", new Object[] { });
			}
			
			while(running) {
				try {
					// While processing is disabled this loop does not block and repeats
					// immediately, so the thread busy-waits until setQueueProcessing(true) or
					// shutdown().
					if(processingEnabled) {
						ApiInfo info = apiQueue.take();
						// The end marker is the only way the loop stops; it must be the last item,
						// which is why shutdown() clears the queue before adding it.
						if(info.isEndOfQueue()) {
							running = false;
							processingEnabled = false;
							continue;
						}

						String apiName = info.getApiName();
						String apiArg = info.getApiArg();

						if(apiName != null && !apiName.isEmpty() && apiArg != null) {
							sendToCat(apiName, apiArg);
						}
					}
				} catch(InterruptedException ex) {
					if(appApi != null) {
						appApi.log('D', "InterruptedException occurred while de-queuing the api info : %s ", ex.getMessage());
					}
					
				} catch(Exception ex) {
					if(appApi != null) {
						appApi.log('D', "Exception occurred while de-queuing the api info : %s ", ex.getMessage());
					}
				}
			}
			
			if(appApi != null) {
				appApi.log('D', "Finished AppCatApiLoggerQueueManager thread", new Object[] { });
				
				// Only the CAT parameters are cleared: enableLogging rebuilds them and starts a new
				// manager, which sends through the same appApi and request manager.
				catParams = null;
			}
		}
		
		/**
		 * This method will send the CAT data to the CAT server.
		 * 
		 * @param apiName the api name
		 * @param apiArg the api argument
		 */
		void sendToCat(String apiName, String apiArg) {
			// check for the initial requirement
			if(appApi == null || catParams == null || (apiName == null || apiName.isEmpty()) || apiArg == null) {
				return;
			}
			
			String devId = "";
			String instId = "";
			Utils u = appApi.getUtils();
			if(u != null) {
				devId = u.getDeviceId();
				instId = String.valueOf(u.getInstanceId());
			}
			// Device and instance ids stay empty when utils are unavailable; the send time is
			// taken at dequeue, not when the call was logged.
			String sendTime = String.valueOf(Utils.currentTimeSeconds());
			
			// update the cat params
			catParams.setValue("nol_eventtype", apiName);
			catParams.setValue("nol_param1", apiArg);
			catParams.setValue("nol_param2", "");
			catParams.setValue("nol_instid", instId);
			catParams.setValue("nol_deviceId", devId);
			catParams.setValue("nol_sendTime", sendTime);
			
			// fetch the cat url
			String catUrlKey = catParams.getValue("nol_catURL");
			if(catUrlKey != null && !catUrlKey.isEmpty()) {
				String catUrl = catParams.parse(catUrlKey);
				// The ping is sent only when the nol_catURL key is present and resolves to a
				// non-empty URL; otherwise the entry is consumed with no request.
				if(!catUrl.isEmpty()) {
					// send the ping request 
					CatPingTask catPing = new CatPingTask();
					if(catPing.sendPing(catUrl)) {
						appApi.log('D', "CAT ping request successfully placed on async queue", new Object[] { });
					} else {
						appApi.log('D', "Failed placing CAT ping request on async queue ! ", new Object[] { });
					}
				}
			}
		}
		
		/**
		 * Method to enable or disable the queue processing.
		 * 
		 * @param enable true to enable the queue processing
		 */
		public void setQueueProcessing(boolean enable) {
			processingEnabled = enable;
			
			if(appApi != null) {
				String buf = "Enabled AppCatApiLoggerQueueManager queue processing";
				if(!enable) {
					buf = "Disabled AppCatApiLoggerQueueManager queue processing";					
				}
				appApi.log('D', buf, new Object[] { });
			}
		}
	}
	
	/**
	 * This class will send a cat ping request.
	 * 
	 *
	 */
	private class CatPingTask extends AsyncRequest {
		
		/**
		 * Constants
		 */
		static final String catPingRequestName = "CatPingRequest";
		
		/**
		 * Short timeouts keep a slow server from holding each ping for long.
		 */
		static final int CONNECT_TIMEOUT_MS = 2000;
		
		static final int READ_TIMEOUT_MS = 2000;
		
		/**
		 * Instance variables
		 */
		AppRequest pingRequest;
		
		/**
		 * Constructor
		 */
		CatPingTask() {
			super(catPingRequestName, appApi);
		}
		
		/**
		 * This method will send a cat ping using
		 * the specified cat url.
		 * 
		 * @param catUrl the cat url
		 * @return true if the request was created
		 */
		boolean sendPing(String catUrl) {
			boolean result = false;
			
			// check for requestManager and cat url
			if(requestManager != null && catUrl != null && !catUrl.isEmpty()) {
				// create the ping request
				pingRequest = new AppRequest(catPingRequestName, this, 
						                              CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, false, appApi, requestManager);
				// set http request type
				pingRequest.setHttpRequestType("POST");
				
				// create request
				result = pingRequest.createRequest(5, catUrl, 22, -1L);
			}
			
			return result;
		}
		
		/**
		 * This method is used for pre request creation.
		 */
		@Override
		public void onStart(String s, long delay) {
			// Do nothing
		}

		/**
		 * This method is called when an error occurs in the async request.
		 * 
		 * @param s - request name
		 * @param delay - delay in sending the request
		 * @param resp - response
		 * @param t - the exception
		 */
		@Override
		public void onError(String s, long delay, HttpResponse resp, Exception t) {
			if(appApi != null) {
				appApi.log('D', "Error occurred while sending CAT ping request !", new Object[] { });
			}
		}

		/**
		 * This method is called during the end of async request processing.
		 * 
		 * @param s - request name
		 * @param delay - delay in sending the request
		 */
		@Override
		public void onFinish(String s, long delay) {
			// Do nothing
		}

		/**
		 * This method is called if http request is successful
		 * 
		 * @param s - request name
		 * @param delay - delay in sending the request
		 * @param resp - response
		 */
		@Override
		public void onSuccess(String s, long delay, HttpResponse resp) {
			if(appApi != null) {
				appApi.log('D', "CAT ping request sent successfully !", new Object[] { });
			}
		}
	}
}
