package com.torvetia.app.sdk;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends data requests and caches their responses by key
 */
class AppDataRequest
{
	/**
	 * Const values and variables used in the code
	 */
	public static final long DEFAULT_TIMEOUT_MS = 30 * 1000;
	public static final int CONNECT_TIMEOUT_MS = 30 * 1000;
	public static final int READ_TIMEOUT_MS = 30 * 1000;
	public static final int MAX_RETRIES = 5;
	private int maxAttempts = 3;

	/**
	 * Interface to share the response data
	 */
	public interface IAppDataResponseEvent {		
		public void saveDataResponse(Map<String, String> response);
	}

	/**
	 * Specialized Request handler implementation
	 */
	public class AppDataRequestHandler extends AppRequestManager.AppRequestHandler 
	{
		/**
		 * Creates a retry handler that takes over the state of a previous handler
		 */
		public AppDataRequestHandler(AppRequestManager aRequestManager, String aLogId, IAppDataResponseEvent aResEventHandler, AppDataRequestHandler aSavedHandler) 
		{
			aRequestManager.super(aLogId);

			// Init the data
			responseData = new HashMap<String, String>();

			// Without a response event both constructors return early, and every later callback
			// skips caching because responseEvent is null.
			if (aResEventHandler != null) {
				responseEvent = aResEventHandler;
			} else {
				api.log('E', "(%s) There should be data request handler interface", aLogId);
				return;
			}

			// A retry handler needs the saved handler for url, key and lock. Without it those
			// fields keep their defaults ("" and null), and synchronizing on a null lock in
			// onError would throw.
			if (aSavedHandler != null) {
				retryCount = aSavedHandler.retryCount;
				url = aSavedHandler.url;
				key = aSavedHandler.key;
				lock = aSavedHandler.lock;				
			} else {
				api.log('E', "(%s) There should be data request handler object", aLogId);
				return;
			}
		}
		
		public AppDataRequestHandler(AppRequestManager aRequestManager, String aLogId, IAppDataResponseEvent aResEventHandler, Object aLock, String aKey, String aUrl) 
		{
			aRequestManager.super(aLogId);

			// Init the data
			responseData = new HashMap<String, String>();

			if (aResEventHandler != null) {
				responseEvent = aResEventHandler;
			} else {
				api.log('E', "(%s) There should be a data request handler interface", aLogId);
				return;
			}

			// An empty key or URL leaves key, url and lock unset. Later, the cache put uses "" as
			// the key and synchronizing on the null lock throws.
			if (aKey == null || aKey.isEmpty()) {
				api.log('E', "(%s) There should be a valid key string for retry", aLogId);
				return;
			}
			
			if (aUrl == null || aUrl.isEmpty()) {
				api.log('E', "(%s) There should be a valid URL string for retry", aLogId);
				return;
			}
			
			key = aKey;
			url = aUrl;
			lock = aLock;
		}
		
		/**
		 * Called when the request starts
		 * 
		 * @param aRequestId
		 * @param aRetryCount
		 */
		@Override
		public void onStart(String aRequestId, long aRetryCount) 
		{
			// Nothing to do
		}

		/**
		 * Called when the request goes idle
		 * 
		 * @param aRequestId
		 * @param aIdleTime
		 */
		@Override
		public void onIdle(String aRequestId, long aIdleTime) 
		{
			// do nothing when in idle state
		}
		
		/**
		 * Called when the request fails
		 * 
		 * @param aRequestId
		 * @param aRetryCount
		 * @param aError
		 */
		@Override
		public void onError(String aRequestId, long aRetryCount, Exception aError) 
		{
			try {
				
				// On the first failure the caller's params are cached under the key as fallback
				// data and the waiter is released, so fetchData does not sit out the full timeout
				// while retries run.
				if (retryCount == 0 && responseData != null && responseEvent != null) {
					// Clear the response data map
					responseData.clear();
					responseData.putAll(params);
					
					// Set response data
					CachedResponse response = new CachedResponse(key, responseData, responseEvent);

					// Add to the cached response list
					cache.put(key, response);
					
					// Notify all
					synchronized (lock) {
						lock.notifyAll();
					}
				}
				
				// Retries go up to MAX_RETRIES (5) times after the first attempt. Each retry
				// builds a new handler that copies retryCount, url, key and lock from this one, so
				// the count carries forward.
				if (retryCount < MAX_RETRIES) {
					// Increase the retry count
					retryCount++;
										
					if (requestManager != null) {
						// Create handler
						AppDataRequestHandler handler = new AppDataRequestHandler(requestManager, requestId, responseEvent, this);
						
						// Create a new request
						currentRequest = requestManager.new AppRequest(requestId, handler, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, false);
						
						// Set the params
						currentRequest.setBody(null);
						// A retry resends a GET with no body, the same as the first request.
						currentRequest.setMethod("GET");
						
						// Add send time stamp to URL
						url = url + buildSendTimeParam() + AppUtils.buildUrlSuffix();
												
						// Send the data request
						api.log('I', "(%s) Retry(%s). Data request (%s)", requestId, retryCount, url);
						currentRequest.get(maxAttempts, url, 18, -1l);
					} else {
						api.log(9, 'E', "(%s) Could not retry. No request manager object", requestId);
					}
				}
			} catch (UnsupportedOperationException e) {
				api.log(aError, 9, 'E', "(%s) UnsupportedOperationException while responding request. Failed setting result. %s", requestId, e.getMessage());
			} catch (IllegalArgumentException e) {
				api.log(aError, 9, 'E', "(%s) IllegalArgumentException while responding request. Failed setting result. %s", requestId, e.getMessage());
			} catch (Exception e) {
				api.log(aError, 9, 'E', "(%s) Error responding request. Failed setting result. %s", requestId, e.getMessage());
			}
		}
		
		/**
		 * Called when the request finishes
		 * 
		 * @param aRequestId
		 * @param aRetryCount
		 * @param aResponse
		 */
		@Override
		public void onFinish(String aRequestId, long aRetryCount, AppRequestManager.AppResponse aResponse) 
		{
			try {
				// Parse the response		
				int rc = -1;
				String body = null;
	
				// Get the response properties
				if (aResponse != null) {
					rc = aResponse.getStatusCode();
					body = aResponse.getBody();
				}
	
				// Check if the response is successful
				if (rc < 0 || rc >= HttpURLConnection.HTTP_MULT_CHOICE) {
					// Any status below 0 or at or above 300 (HTTP_MULT_CHOICE) counts as failure,
					// including -1 when aResponse is null.
					this.onError(aRequestId, aRetryCount, null);
					return;
				} else {
					if (body != null && !body.isEmpty()) {
						// Parse the response
						JSONObject json = new JSONObject(body);
						
						if (responseData != null && responseEvent != null) {
							// Clear the response data map
							responseData.clear();
		
							// Load data
							Iterator<String> keys = json.keys();
		
							while (keys.hasNext()) {
								// json.getString throws if a value is not a string, which lands in
								// the catch below and is treated as an error.
								String jkey = keys.next();
								
								// Get the value
								String jvalue = json.getString(jkey);
		
								// Put the data to the map
								responseData.put(jkey, jvalue);
							}

							// Set response data
							CachedResponse response = new CachedResponse(key, responseData, responseEvent);

							// Add to the cached response list
							cache.put(key, response);
							
							// Only the first attempt wakes the waiting fetchData caller. A success
							// after a retry arrives after that caller has moved on, so it is
							// handed to saveDataResponse instead.
							if (retryCount == 0) {
								// Notify all
								synchronized (lock) {
									lock.notifyAll();
								}
							} else {
								// Save the response
								responseEvent.saveDataResponse(responseData);
							}
						}
						
						api.log('I', "(%s) : Data request response received and parsed (%s)", requestId, body);
					} else {
						// Invalid body
						this.onError("Request failed on onFinish callback. Received empty response", aRetryCount, null);
					}
				}
			} catch (Exception e) {
				// A parse failure is routed to onError with a message in place of the request id,
				// so fallback caching and retries still happen.
				this.onError("Request failed on onFinish callback", aRetryCount, e);
			}
		}
		
		private String key = "";
		private Map<String, String> responseData = null;
		private IAppDataResponseEvent responseEvent = null;
		private Object lock = null;
		private String url = "";
		private int retryCount = 0;
	}

	
	static class CachedResponse
	{
		public CachedResponse(String aKey, Map<String, String> aData, IAppDataResponseEvent aEvent) {
			key = aKey;
			data = aData;
			event = aEvent;
		}
		
		public IAppDataResponseEvent getEvent() { return event; }
		private IAppDataResponseEvent event = null;
		
		public String getKey() { return key; }
		private String key = "";
		
		public Map<String, String> getData() { return data; }
		private Map<String, String> data = null;
	}
	
	// Cached responses
	private Map<String, CachedResponse> cache = null;

	private AppRequestManager requestManager = null;
	private AppConfig config = null;
	private AppUtils utils = null;
	private SdkContext api = null;
	
	/**
	 * Constructor for data request
	 * 
	 * @param aApi
	 */
	public AppDataRequest(SdkContext aApi)
	{
		api = aApi;
		
		// Init data
		cache = new HashMap<String, CachedResponse>();
				
		// Set the request manager, config and utils objects
		requestManager = api.getRequestManager();
		config = api.getConfig();
		utils = api.getUtils();
	}
	
	/**
	 * Set the request data
	 */
	public void setRequest(String aRequestId, Map<String, String> aParams) 
	{
		// Set the vars
		params = aParams;
		requestId = aRequestId;
	}
	
	private Map<String, String> params = null;
	private String requestId = "";

	/**
	 * Get the response event for given data key
	 * 
	 * @param aKey
	 */
	public IAppDataResponseEvent getResponseEvent(String aKey)
	{
		IAppDataResponseEvent cachedEvent = null;
			
		if (cache.containsKey(aKey)) {
			CachedResponse cachedResponse = cache.get(aKey);
			
			if (cachedResponse != null) {
				cachedEvent = cachedResponse.getEvent();				
			}
		}
		
		// Return the event
		return cachedEvent;
	}

	/**
	 * Get the cached response data for the given key
	 */
	public Map<String, String> getResponseData(String aKey)
	{
		Map<String, String> responseData = null;
			
		if (cache.containsKey(aKey)) {
			CachedResponse cachedResponse = cache.get(aKey);
			
			if (cachedResponse != null) {
				responseData = cachedResponse.getData();				
			}
		}
		
		// Return the response data
		return responseData;
	}
		
	/**
	 * Fetches the server response for data request
	 * 
	 * @param aLogId
	 * @param aKey
	 * @param aUrl
	 * @param aResEventHandler
	 */
	public Map<String, String> fetchData(int aMaxAttempts, String aLogId, String aKey, String aUrl, IAppDataResponseEvent aResEventHandler) 
	{
		// params is the fallback result for every path that neither hits the cache nor gets a
		// response, so setRequest must run before fetchData.
		Map<String, String> responseData = params;
		String responseAsString = AppUtils.mapToString(responseData);

		try {			
			if (requestManager != null && config != null) {
				// Get config information
				boolean configLoaded = config.isLoaded();
				
				// Get app status
				boolean isAppOnline = utils.isOnline();
				
				// Check if the cache is valid
				if (cache != null) {
					// Once a key is cached it is served from the cache with no network call until
					// clearCache is run, even if the cached data is only the params fallback.
					if (cache.containsKey(aKey)) {
						// Return the data from cache
						CachedResponse cachedResponse = cache.get(aKey);
						responseData = cachedResponse.getData();							
						responseAsString = AppUtils.mapToString(responseData);
						
						// Log data request
						api.log('I', "(%s) Data request response already available. Use data available (%s)", aLogId, responseAsString);
					} else {	
						// Requests are sent only when the config is loaded and the device is
						// online. Otherwise the caller gets params back unchanged.
						if (configLoaded && isAppOnline) {					
							// validate the URL
							if (aUrl != null && !aUrl.isEmpty()) {
								// Create a wait lock
								Object lock = new Object();
																
								// Create handler
								AppDataRequestHandler handler = new AppDataRequestHandler(requestManager, requestId, aResEventHandler, lock, aKey, aUrl);
								
								// Create a new request
								currentRequest = requestManager.new AppRequest(requestId, handler, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, false);
								currentRequest.setBody(null);
								currentRequest.setMethod("GET");
								
								// Append the URL
								aUrl += buildSendTimeParam();
								aUrl += AppUtils.buildUrlSuffix();
								
								// Log data request
								api.log('D', "(%s) Send message: %s", aLogId, aUrl);
								
								// Save the attempt count for retries
								maxAttempts = aMaxAttempts;

								// Send the data request
								currentRequest.get(maxAttempts, aUrl, 18, -1l);
		
								// Wait for response
								synchronized (lock) {
									// Waits at most DEFAULT_TIMEOUT_MS (30 000 ms) until the handler
									// has cached the key. Either the first success or a failure on
									// the first try (retryCount 0) caches it and wakes this thread.
									// The loop also covers a result cached before the wait and a
									// spurious wake-up. On timeout the cache is read anyway and may
									// still be empty.
									long waitStart = System.nanoTime();
									long remainingMs = DEFAULT_TIMEOUT_MS;
									while (!cache.containsKey(aKey) && remainingMs > 0) {
										lock.wait(remainingMs);
										remainingMs = DEFAULT_TIMEOUT_MS - (System.nanoTime() - waitStart) / 1000000L;
									}
								}			
								
								// Refresh data
								CachedResponse cachedResponse = cache.get(aKey);
								
								// Check for the data after request completed
								if (cachedResponse != null) {
									responseData = cachedResponse.getData();							
								} else {
									api.log('D', "Response is null for key: %s", aKey);
								}
							} else {
								api.log('I', "(%s) Failed data request. Empty URL. Use data available (%s)", aLogId, responseAsString);
							}
						} else {
							api.log('I', "(%s) Offline. No config file yet received or AppSdk offline. Use data available (%s)", aLogId, responseAsString);
						}
					}
				}
			} else {
				api.log(9, 'E', "(%s) Data request aborted. No request manager and/or config objects", aLogId);
				// This repeats the initial assignment so that the abort path clearly returns
				// params.
				responseData = params;
			}
		} catch (InterruptedException e) {
			api.log(e, 9, 'E', "InterruptedException while waiting for response");
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			api.log(e, 9, 'E', "RuntimeException occurred. (%s) Data request aborted. Use data available (%s)", aLogId, responseAsString);
			responseData = params;
		} catch (Exception e) {
			api.log(e, 9, 'E', "Exception occurred. (%s) Data request aborted. Use data available (%s)", aLogId, responseAsString);
			responseData = params;
		}
		
		// Return the result
		return responseData;
	}
	
	private AppRequestManager.AppRequest currentRequest = null;
	
	/**
	 * Factory and setters to inject the dependencies
	 */
	AppDataRequestHandler createHandler(IAppDataResponseEvent aResEventHandler, Object aLock, String aKey, String aUrl)
	{
		// Create handler
		return new AppDataRequestHandler(requestManager, requestId, aResEventHandler, aLock, aKey, aUrl);
	}
	
	void setRequestManager(AppRequestManager aRequestManager)
	{
		// Set the request manager
		requestManager = aRequestManager;
	}
	
	void setCurrentRequest(AppRequestManager.AppRequest aCurrentRequest)
	{
		// Set the current request
		currentRequest = aCurrentRequest;
	}
	
	void setConfig(AppConfig aConfig)
	{
		// Set the  config
		config = aConfig;
	}
	
	void setUtils(AppUtils aUtil)
	{
		// Set the utils
		utils = aUtil;
	}
	
	void setRequestId(String aRequestId)
	{
		// Set request id
		requestId = aRequestId;
	}
	
	void setCache(Map<String, CachedResponse> aCache)
	{
		// Set the cache
		cache = aCache;
	}
	
	void setApi(SdkContext aContext)
	{
		api = aContext;
	}
	
	public void clearCache()
	{
		cache.clear();
	}
	
	/**
	 * Build a send time param
	 * 
	 * @return string built
	 */
	private String buildSendTimeParam()
	{
		// Get current time
		long utcTime = AppUtils.getCurrentTime();
		
		// Build a param
		return String.format("&sendTime=%s", Long.toString(utcTime));
	}
}
