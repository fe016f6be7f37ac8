package com.torvetia.app.sdk;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLException;

/**
 * AppRequest class for creating request to meter endpoints. Contains 
 * logic for creating the meter request.
 */
class AppRequest implements Runnable {
	/**
	 * One AppRequest is submitted once and run on its own thread; a second send reuses the same
	 * handler, whose queue loop stops after the first ERROR or END message.
	 */
	private AsyncRequest callback = null;
	private HttpRequest httpRequest = null;
	private int requestType = 0;
	private AppRequestManager requestManager = null;
	private int connectTimeout = 0;
	private int readTimeout = 0;
	private int pingRequestType = 0;
	private String label = "";
	private String body = "";
	private boolean secure = false;
	private String method = "GET";
	/**
	 * Any listed status is reported to the handler as ERROR_REQUEST; every other code, including
	 * redirects and 2xx, goes out as END_REQUEST.
	 */
	private final String[] httpErrorCodes = {"400", "401", "402", "403", "404", "405", "406", "407", "408", "409", 
		"410", "411", "412", "413", "414", "415", "500", "501", "502", "503", "504", "505"};
	
	/**
	 * Codes put in the synthetic HttpResponse when no server reply exists; 999 is outside the HTTP
	 * range, so it is never confused with a real status.
	 */
	public static final int 
		HTTP_REQUEST_TIMEOUT = 408, 
		HTTP_FORBIDDEN = 403, 
		HTTP_NOT_FOUND = 404, 
		HTTP_SERVICE_UNAVAILABLE = 503, 
		INTERNAL_ERROR_CODE = 999;
	
	void setMethod(String method) {
		this.method = method;
	}

	void setBody(String body) {
		this.body = body;
	}

	public String getMessage() {
		return message;
	}

	private String message = "";
	
	public long getTimestamp() {
		return timestamp;
	}

	private long timestamp = 0;
	
	public int getMaxRetries() {
		return maxRetries;
	}

	private int maxRetries = 20;
	private AppLogger logger = null;
	
	public AppRequest(String label, AsyncRequest handler, int connectTimeout, 
			int readTimeout, boolean secure, AppLogger logger, AppRequestManager manager){
		try{
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
			this.label = label;
			this.secure = secure;
			callback = handler;
			this.logger = logger;
			this.requestManager = manager;
			
		} catch(Exception e){
			// The assignments cannot throw, so this catch is not expected to run; if logger were
			// the failing part, this call would itself fail.
			this.logger.log(e, 9, 'E', "Failed to instantiate the meter request object");
		}
	}
	
	/**
	 * Helper method to set up the attributes for creating the request
	 * 
	 * @param sendType			Type of request to send to HttpRequest
	 * @param type				Indicates if it is a GET or POST request
	 * @param message			Request message
	 * @param maxRetries		Max num retries
	 * @param timestamp			Timestamp of request
	 * @return 					Confirms the request was created and added to the manager
	 */
	private boolean prepareRequest(int sendType, int type, String message, int maxRetries, long timestamp) {
		boolean result = false;
		
		try {
			this.message = message;
			this.timestamp = timestamp;
			this.maxRetries = maxRetries;
			requestType = type;
			// pingRequestType keeps sendType so that run(), which takes no arguments, can hand it to
			// processRequest.
			pingRequestType = sendType;
			
			if (callback != null) {
				// The result is ignored; the call is made only to create the handler's queue
				// before addRequest, since the request may start on another thread at once.
				callback.getQueue();
				
				// addRequest may start this request's thread before the method returns, so every field
				// must be set before this line.
				requestManager.addRequest(this);
				
				// true means only that the request was queued; if the manager is closed, addRequest
				// drops it silently and this still returns true.
				result = true;
			}
			else
				logger.log(9, 'E', "(%s) No callback object on create", label);
		} catch (Exception e) {
			logger.log(e, 9, 'E', "(%s) Failed creating HTTP request (%s)", label, message);
		}
				
		return result;
	}
	
	/**
	 * Allow request to be sent via HTTP and set up appropriate request handling parameters
	 * 
	 * @param sendType			Type of request to send to HttpRequest
	 * @param message			Request message
	 * @param maxRetries		Max num retries
	 * @param timestamp			Timestamp of request
	 * @return 					Confirms the request was created and added to the manager
	 */
	public boolean createRequest(int sendType, String message, int maxRetries, long timestamp) {
		int type = RequestMessage.GET_REQUEST;
		
		// Any method other than POST, case-insensitive, is sent as a GET request type.
		if (method.equalsIgnoreCase("POST"))
			type = RequestMessage.POST_REQUEST;
		
		return prepareRequest(sendType, type, message, maxRetries, timestamp);
	}
	
	/**
	 * Execute the HttpRequest, handle response appropriately and send return message to AsyncRequest
	 * 
	 * @param sendType 		Type of request to send
	 */
	private void processRequest(int sendType) {
		BlockingQueue<RequestMessage> queue = null;
		HttpResponse serverReply = null;
		
		try {
			if (callback == null)
				throw new IllegalStateException("No request callback object on execution");
			
			queue = callback.getQueue();
			
			if (queue == null)
				throw new IllegalStateException("Callback object has no queue");
			
			// The handler thread must be running before messages go on its queue, otherwise
			// nothing consumes them; Thread.start throws IllegalThreadStateException if it was
			// already started.
			callback.start();									// Start listening for messages
			// START always goes first, so the handler sees onStart before the final onError or
			// onSuccess.
			queue.put(new RequestMessage(RequestMessage.START_REQUEST, requestType, label, Clock.now(), 0, 0, null, null, null));	// Start request
			
			httpRequest = new HttpRequest(message, connectTimeout, readTimeout, method, body, secure, logger);
			
			switch (requestType) {
				case RequestMessage.GET_REQUEST:
				case RequestMessage.POST_REQUEST:
					// sendType only picks the log text here; values outside 0 to 6 log nothing but
					// are still sent.
					if (sendType == 0)
						logger.log('I', "Config request. Sending message: %s", message);					// info message
					else if (sendType == 1)
						logger.log('D', "Sending message: %s", message);
					else if (sendType == 2)
						logger.log('D', "Sending message (from pending table): %s", message);			// debug message
					else if (sendType == 3)
						logger.log('D', "Sending message (TSV request): %s", message);					// debug message
					else if (sendType == 4)
						logger.log('D', "Sending message (Station Id request): %s", message);			// debug message
					else if (sendType == 5)
						logger.log('D', "Sending message (CAT request): %s", message);			// debug message
                    else if (sendType == 6)
                        logger.log('D', "Sending message (Immediate Error request): %s", message);          // debug message
					
					// A null reply is treated as a failure and reported with status 999 through
					// the RuntimeException branch below.
					serverReply = httpRequest.execute(sendType);
					
					if (serverReply != null) {
						if (isErrorResponseCode(serverReply.getResponseCode()))
							queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, null));
						else
                            queue.put(new RequestMessage(RequestMessage.END_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, null));
					}
					else
						throw new IllegalStateException("Server response shouldn't be null here but it is.");
					
					break;
				default:
					throw new IllegalStateException("Invalid HTTP request type received");
			}
		} catch (RuntimeException e) {
			logger.log(9, 'E', "(%s) %s", label, e.getMessage());
			
			try {
				// queue is null when the handler or its queue was missing; then no message is sent
				// and the handler thread is never started.
				if (queue != null) {
					serverReply = new HttpResponse(INTERNAL_ERROR_CODE, null, null);

					queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, e));
				}
			} catch (RuntimeException e1) {
				logger.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", label);
			} catch (Exception e2) {
				logger.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", label);
			}
		} catch (SocketTimeoutException e) {
			logger.log(9, 'E', "(%s) %s", label, e.getMessage());
			
			try {
				if (queue != null) {
					serverReply = new HttpResponse(HTTP_REQUEST_TIMEOUT, null, null);

					queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, e));
				}
			} catch (RuntimeException e1) {
				logger.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", label);
			} catch (Exception e2) {
				logger.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", label);
			}
		} catch (SSLException e) {
			logger.log(9, 'E', "(%s) %s", label, e.getMessage());
			
			try {
				if (queue != null) {
					serverReply = new HttpResponse(HTTP_FORBIDDEN, null, null);
					
					queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, e));
				}
			} catch (RuntimeException e1) {
				logger.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", label);
			} catch (Exception e2) {
				logger.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", label);
			}
		} catch (UnknownHostException e) {
			logger.log(9, 'E', "(%s) %s", label, e.getMessage());
			
			try {
				if (queue != null) {
					serverReply = new HttpResponse(HTTP_NOT_FOUND, null, null);
				
					queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, e));
				}
			} catch (RuntimeException e1) {
				logger.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", label);
			} catch (Exception e2) {
				logger.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", label);
			}
		} catch (IOException e) {
			logger.log(9, 'E', "(%s) %s", label, e.getMessage());
			
			try {
				if (queue != null) {
					serverReply = new HttpResponse(HTTP_SERVICE_UNAVAILABLE, null, null);
				
					queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, e));
				}
			} catch (RuntimeException e1) {
				logger.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", label);
			} catch (Exception e2) {
				logger.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", label);
			}
		} catch (Exception e) {
			logger.log(9, 'E', "(%s) %s", label, e.getMessage());
			
			try {
				if (queue != null) {
					serverReply = new HttpResponse(INTERNAL_ERROR_CODE, null, null);
					
					queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, requestType, label, Clock.now(), 0, 0, serverReply, null, e));
				}
			} catch (RuntimeException e1) {
				logger.log(9, 'E', "RuntimeException occurred. (%s) Could not put request handler to ERROR state", label);
			} catch (Exception e2) {
				logger.log(9, 'E', "Exception occurred. (%s) Could not put request handler to ERROR state", label);
			}
		} catch (Error e) {
			logger.log(e, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequest thread : %s ", e.getMessage());
		} finally {
			try {
				// Always runs, so the manager frees this slot and starts the next pending request
				// even after a failure.
				requestManager.completeRequest(this);
			} catch (Exception e1) {
				logger.log(9, 'E', "(%s) Could not complete request", label);
			}
		}
	}

	/**
	 * Handles executing the http request
	 */
	@Override
	public void run() {
		processRequest(pingRequestType);
	}
	
	/**
	 * Checks whether the status code is one of the listed error codes
	 * 
	 * @param code 		Status code of request
	 * @return 			True if the code is in the error code list
	 */
	private boolean isErrorResponseCode(int code) {
		boolean retry = false;
		
		// Status codes that put the request handler into the error state
		if (Arrays.asList(httpErrorCodes).contains(String.valueOf(code)))
			retry = true;
		
		return retry;
	}
}
