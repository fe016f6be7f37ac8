package com.torvetia.app.sdk;

/**
 * Class for holding HTTP request information that gets passed to the AsyncRequest 
 */
class RequestMessage {
	static final int 
		PROGRESS_REQUEST = 0,
		START_REQUEST = 1,
		ERROR_REQUEST = 2,
		END_REQUEST = 3;

	/**
	 * HTTP method kinds; AppRequest rejects any other value with an
	 * IllegalStateException.
	 */
	static final int 
		GET_REQUEST = 1,
		POST_REQUEST = 2;
	
	/**
	 * Constructor
	 * 
	 * @param type				The type of request
	 * @param requestType		Type of http request
	 * @param name 				The name for the requesting handler
	 * @param timestamp 		The timestamp the request was generated
	 * @param duration 			The duration it took to generate the request
	 * @param bytes 			The number of bytes
	 * @param response			The response returned from the request via HttpResponse 
	 * @param message 			A string message
	 * @param error 			An exception associated with the request
	 */
	RequestMessage(int type, int requestType, String name, long timestamp, long duration, long bytes, 
			HttpResponse response, String message, Exception error) {
		this.type = type;
		this.requestType = requestType;
		this.name = name;
		// The message argument is kept as the detail, returned by getDetail.
		detail = message;
		
		this.timestamp = timestamp;
		this.bytes = bytes;
		this.durationMs = duration;
		this.response = response;
		this.error = error;
	}

	/**
	 * Get method for type of message
	 */
	int getType() {
		return type;
	}

	int type = PROGRESS_REQUEST;

	/**
	 * Get method for request type
	 */
	int getRequestType() {
		return requestType;
	}
	
	int requestType = GET_REQUEST;
	
	/**
	 * Get method for name of request handler associated with message
	 */
	String getName() {
		return name;
	}

	String name = null;

	/**
	 * Get method for timestamp the request was generated
	 */
	long getTimestamp() {
		return timestamp;
	}

	/**
	 * AppRequest fills this with Utils.currentTimestamp() at the time of queuing, and passes duration and
	 * bytes as 0.
	 */
	long timestamp = 0;

	/**
	 * Get method for duration it took to generate the request
	 */
	long getDurationMs() {
		return durationMs;
	}

	long durationMs = 0;

	/**
	 * Get method for the number of bytes
	 */
	long getBytes() {
		return bytes;
	}

	long bytes = 0;

	/**
	 * Get method for the detail associated with the request
	 */
	String getDetail() {
		return detail;
	}

	String detail = null;

	/**
	 * Get method for the request's http response
	 */
	HttpResponse getResponse() {
		return response;
	}
	
	HttpResponse response = null;
	
	/**
	 * Get method for the request's error
	 */
	Exception getError() {
		return error;
	}

	Exception error = null;
}
