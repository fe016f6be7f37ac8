package com.torvetia.app.sdk;

import java.util.List;
import java.util.Map;

/**
 * Class for holding HTTP response information that gets passed to the AsyncRequest 
 */
class HttpResponse {
	/**
	 * Constructor
	 * 
	 * @param statusCode    	HTTP status code of the response
	 * @param buffer 			The response buffer
	 * @param headers 			The response headers
	 */
	HttpResponse(int statusCode, String buffer, Map<String, List<String>> headers) {
		// Statuses made up by AppRequest come with a null body and null headers, so callers must
		// allow for both.
		this.statusCode = statusCode;
		body = buffer;
		this.headers = headers;
	}
	
	/**
	 * Get method for status code of response
	 */
	int getResponseCode() {
		return statusCode;	
	}
	
	int statusCode = 0;
	
	/**
	 * Get method for body of response
	 */
	String getBody() {
		return body;
	}
	
	String body = null;
	
	/**
	 * Get method for headers of response
	 */
	Map<String, List<String>> getHeaders() {
		return headers;	
	}
	
	Map<String, List<String>> headers = null;
}
